package app.suffix

import kotlin.reflect.KMutableProperty0
import okhttp3.internal.publicsuffix.PublicSuffixDatabase

// Bound, writable reference to the database's raw public suffix list bytes
val PublicSuffixDatabase.PublicSuffixBytesRef: KMutableProperty0<ByteArray>
	get() = this::publicSuffixListBytes
