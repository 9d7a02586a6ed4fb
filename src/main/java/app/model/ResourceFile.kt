/*
 * Describes one resource file; every field is nullable and defaults to null, so callers can set
 * only the fields they know.
 */
package app.model

class ResourceFile (
        val uniqueId: String? = null,  //ID
        val filename: String? = null,
        val description: String? = null,
        val previewUrl: String? = null,
        val downloadUrl: String? = null,
        val downloadCount: Int? = null, //下载次数
        val modifyTime: Long? = null,
        val createTime: Long? = null
)
