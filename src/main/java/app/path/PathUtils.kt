/*
 * Computes a path relative to a base after normalizing both. It rejects a base that climbs with
 * leading ".." entries that the path does not match.
 */
package app.path

import java.nio.file.Path
import java.nio.file.Paths

object PathUtils {
	private val empty: Path = Paths.get("")
	private val parent: Path = Paths.get("..")

	fun relativize(path: Path, base: Path): Path {
		val baseNorm = base.normalize()
		var pathNorm = path.normalize()
		val res = baseNorm.relativize(pathNorm)
		// Every leading ".." of the base has to be matched by a ".." in the path
		for (i in 0 until Math.min(baseNorm.nameCount, pathNorm.nameCount)) {
			if (baseNorm.getName(i) != parent) {
				break
			}
			if (pathNorm.getName(i) != parent) {
				throw IllegalArgumentException("Unable to compute relative path")
			}
		}
		// With an empty base and a different path, the normalized path is returned unchanged.
		// Otherwise the relativized result is used, with any leading separator stripped. For
		// example, base "a" and path "a/b/c" give "b/c".
		if (pathNorm == baseNorm || baseNorm != empty) {
			val resString = res.toString()
			if (resString.startsWith(res.fileSystem.separator)) {
				pathNorm = res.fileSystem.getPath(resString.substring(res.fileSystem.separator.length))
			} else {
				pathNorm = res
			}
		}
		return pathNorm
	}
}
