/*
 * Collects unrelated top-level helpers: reporting window size to a native engine, checking a proxy
 * JSON config and rewriting it into a probe config, coroutine channel and context plumbing, byte
 * helpers for zlib and little-endian data, and a baseline-profile installer. The installer is the
 * main pipeline. It compares the saved package update time, reads the packaged profile through
 * readFully and the ProfileConstants readers, and merges metadata on API 31–34. It then transcodes
 * into bytes held on the writer, copies them to the reference profile file, and finally records
 * the update time with saveLastUpdateTime. setOfElements relies on initialCapacity to size its
 * hash set.
 */
@file:JvmName("ProfileUtils")
package unnamed

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.os.Messenger
import android.util.Log
import android.view.WindowManager
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.util.Collections
import java.util.LinkedHashSet
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import java.util.zip.DataFormatException
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream
import java.util.zip.Inflater
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import kotlin.coroutines.startCoroutine

/**
 * CLOSED is compared by identity in findSegment, so these markers must stay single shared
 * instances; the name string only feeds their text form.
 */
@JvmField val NO_DECISION = Marker("NO_DECISION", 3)
@JvmField val CLOSED = Marker("CLOSED", 3)
@JvmField val COMPLETING_ALREADY = Marker("COMPLETING_ALREADY", 3)
@JvmField val COMPLETING_WAITING_CHILDREN = Marker("COMPLETING_WAITING_CHILDREN", 3)
@JvmField val COMPLETING_RETRY = Marker("COMPLETING_RETRY", 3)
@JvmField val TOO_LATE_TO_CANCEL = Marker("TOO_LATE_TO_CANCEL", 3)
@JvmField val SEALED = Marker("SEALED", 3)
@JvmField val EMPTY_NEW = EmptyState(false)
@JvmField val EMPTY_ACTIVE = EmptyState(true)
@JvmField val DEFAULT_KEYED_FUNCTION = KeyedFunction(22)
@JvmField val NONE = Marker("NONE", 3)
@JvmField val PENDING = Marker("PENDING", 3)

/**
 * Does nothing unless an Activity can be found by unwrapping context. On API 30+ the size comes
 * from the maximum window metrics; below that it comes from the default display's real size, which
 * includes system bars.
 */
fun updateDisplayMetrics(context: Context, engine: DisplayListener) {
    val activity = getActivity(context)
    if (activity == null) return
    val sdk = Build.VERSION.SDK_INT
    val bounds: Rect
    if (sdk >= 30) {
        val windowMetrics =
            activity.getSystemService(WindowManager::class.java)!!.maximumWindowMetrics
        bounds = windowMetrics.bounds
    } else {
        val windowManager = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay
        val realSize = Point()
        display.getRealSize(realSize)
        bounds = Rect(0, 0, realSize.x, realSize.y)
    }
    // The current insets are computed but not used further.
    val insets = if (sdk >= 30) {
        if (sdk < 30) {
            throw Exception("Incompatible SDK version")
        }
        InsetsApi30.INSTANCE.currentInsets(activity)
    } else {
        (if (sdk >= 30) InsetsBuilder30() else if (sdk >= 29) InsetsBuilder29() else InsetsBuilder20()).build()
    }
    val left = bounds.left
    val top = bounds.top
    val right = bounds.right
    val bottom = bounds.bottom
    // A reversed Rect would give a negative width or height. These guards raise
    // IllegalArgumentException before such a value reaches native code.
    require(left <= right) { "Left must be less than or equal to right, left: $left, right: $right" }
    require(top <= bottom) { "top must be less than or equal to bottom, top: $top, bottom: $bottom" }
    // Example: bounds (0, 0, 1080, 2400) give widthPx 1080f and heightPx 2400f.
    val widthPx: Float = Rect(left, top, right, bottom).width().toFloat()
    val heightPx: Float = Rect(left, top, right, bottom).height().toFloat()
    val density = context.resources.displayMetrics.density
    // Width and height are physical pixels and density is the resources scale factor, so the
    // receiver gets both raw size and scale, e.g. 1080 x 2400 at 2.75.
    engine.flutterJni.updateDisplayMetrics(0, widthPx, heightPx, density)
}

@Throws(JSONException::class)
fun buildProbeConfig(profileJson: String, file: File, speed: Boolean): String {
    // Accepts only one narrow config shape; a missing key raises JSONException and any shape
    // mismatch raises IllegalStateException from check.
    val root = JSONObject(profileJson)
    val outboundArray = root.getJSONArray("outbounds")
    val outboundA = outboundArray.getJSONObject(0)
    val outboundB = outboundArray.getJSONObject(1)
    val streamSettings = outboundA.getJSONObject("streamSettings")
    val settings = outboundA.getJSONObject("settings")
    val vnextArray = settings.getJSONArray("vnext")
    val server = vnextArray.getJSONObject(0)
    // The address is read before the shape checks, so a config with no address fails with
    // JSONException rather than a check failure.
    val address = server.getString("address")

    // Requires exactly two outbounds in a fixed order: a vless outbound tagged proxy, then a
    // blackhole tagged blocked.
    check(
        outboundArray.length() == 2 && outboundA.getString("tag") == "proxy" &&
            outboundA.getString("protocol") == "vless" && outboundB.getString("tag") == "blocked" &&
            outboundB.getString("protocol") == "blackhole"
    )
    // Any key outside the allowed set, on either the proxy outbound or its streamSettings, rejects
    // the whole input.
    check(outboundA.keys().asSequence().all { setOfElements("tag", "protocol", "settings", "streamSettings").contains(it) })
    check(streamSettings.keys().asSequence().all { setOfElements("network", "security", "rawSettings", "realitySettings").contains(it) })
    check(streamSettings.getString("network") == "raw" && streamSettings.getString("security") == "reality")
    check(vnextArray.length() == 1)

    val port = server.getInt("port")
    check(port in 1..65535)
    if (!(address.indexOf(':') >= 0)) {
        // IPv4: four dot-separated decimal parts, each at most 255
        val parts = address.split('.')
        check(parts.size == 4)
        check(parts.all { "[0-9]{1,3}".toRegex().matches(it) && it.toInt() <= 255 })
    } else {
        // IPv6 literal
        check(address.matches("[0-9a-fA-F:.]{3,45}".toRegex()) && runCatching { InetAddress.getByName(address) }.isSuccess)
    }

    // Unix socket paths are limited in length
    val socketPath = file.absolutePath
    // The length is counted in UTF-8 bytes rather than characters, so a path with multibyte
    // characters reaches the limit sooner.
    check(socketPath.toByteArray(Charsets.UTF_8).size <= 103)

    // The only inbound is a no-auth SOCKS listener on the given file path; the listen string
    // carries a permission suffix after the comma.
    val inbound = JSONObject()
        .put("tag", "candidate-measurement")
        .put("listen", "${file.absolutePath},0600")
        .put("protocol", "socks")
        .put(
            "settings",
            JSONObject()
                .put("auth", "noauth")
                .put("udp", false)
        )
    // Only these exact hostnames are routed to the proxy. Passing speed true adds a third.
    val domains = JSONArray(listOf("full:www.cloudflare.com", "full:www.google.com")).apply {
        if (speed) put("full:speed.cloudflare.com")
    }
    val inbounds = JSONArray(singletonListOf("candidate-measurement"))
    // Rules match in order. The first sends TCP port 443 traffic for the listed domains to the
    // proxy; the second catches everything else from the same inbound and sends it to the
    // blackhole.
    val rules = JSONArray()
        .put(
            JSONObject()
                .put("inboundTag", inbounds)
                .put("domain", domains)
                .put("network", "tcp")
                .put("port", "443")
                .put("outboundTag", "proxy")
        )
        .put(
            JSONObject()
                .put("inboundTag", inbounds)
                .put("outboundTag", "blocked")
        )
    val blocked = JSONObject()
        .put("tag", "blocked")
        .put("protocol", "blackhole")
    // Reuses the validated proxy outbound object unchanged, builds a fresh blocked outbound, and
    // drops every other top-level key of the input.
    return JSONObject()
        .put(
            "log",
            JSONObject()
                .put("loglevel", "warning")
                .put("access", "none")
        )
        .put(
            "inbounds",
            JSONArray().put(inbound)
        )
        .put(
            "outbounds",
            JSONArray()
                .put(outboundA)
                .put(blocked)
        )
        .put(
            "routing",
            JSONObject()
                .put("domainStrategy", "AsIs")
                .put("rules", rules)
        )
        .toString()
}

@Throws(IOException::class)
fun ByteArray.deflate(): ByteArray {
    // BEST_SPEED favours speed over ratio. A DeflaterOutputStream given its own Deflater does not end
    // it on close, so the finally block releases the native state.
    val deflater = Deflater(Deflater.BEST_SPEED)
    val buffer = ByteArrayOutputStream()
    try {
        DeflaterOutputStream(buffer, deflater).use { it.write(this) }
    } finally {
        deflater.end()
    }
    // Read only after use has closed the stream, so the final compressed block has been flushed
    // into buffer.
    return buffer.toByteArray()
}

/**
 * Pulls each element from the channel's buffer iterator and emits it to the collector. When
 * consume is true the channel is cancelled afterwards, whether the loop ended normally or by
 * failure.
 */
suspend fun emitAll(collector: ValueCollector, channel: ProducerChannel, consume: Boolean) {
    var cause: Throwable? = null
    try {
        val iterator = BufferIterator(channel.channel)
        while (iterator.hasNext()) {
            val element = iterator.current
            if (element === ChannelSymbols.NO_RECEIVE_RESULT) {
                throw IllegalStateException("`hasNext()` has not been invoked")
            }
            // Resetting the slot marks the element as taken, so reading current again without a
            // new hasNext() trips the check above.
            iterator.current = ChannelSymbols.NO_RECEIVE_RESULT
            if (element === ChannelSymbols.CHANNEL_CLOSED) {
                // A closed marker rethrows the channel's recorded close cause, or a
                // ChannelClosedException when none was recorded.
                throw iterator.channel.closeCause() ?: ChannelClosedException("Channel was closed")
            }
            collector.emit(element)
        }
    } catch (e: Throwable) {
        // Recorded so the finally block can tell a failure from a normal end.
        cause = e
        throw e
    } finally {
        if (consume) {
            var cancellation: CancellationException? = null
            // A normal end cancels with null. A cancellation is passed on as it is; any other
            // error is wrapped in a CancellationException whose cause is that error.
            if (cause != null) {
                cancellation = cause as? CancellationException
                if (cancellation == null) {
                    cancellation = CancellationException("Channel was consumed, consumer had failed")
                    cancellation.initCause(cause)
                }
            }
            channel.cancel(cancellation)
        }
    }
}

/**
 * Walks forward from start to the first segment whose id is at least id and that is not removed,
 * appending segments when the list ends, and returns CLOSED if the list was closed. Example: start
 * has id 3, id is 5 and there are no successors; segment 4 is created, then 5, and 5 is returned.
 */
fun findSegment(id: Long, start: ChannelSegment): Any {
    var segment: ListSegment = start
    val createSegment = SegmentFactory.DEFAULT
    while (true) {
        val segmentId = segment.id
        // A removed segment is skipped even when its id matches, so the result may have a larger
        // id than requested.
        if (segmentId >= id && !segment.isRemoved()) {
            return segment
        }
        val nextUpdater = ListNode.NEXT
        val next = nextUpdater.get(segment)
        if (next === CLOSED) {
            return CLOSED
        }
        val nextSegment = next as ListSegment?
        if (nextSegment != null) {
            segment = nextSegment
            continue
        }
        // The new segment always gets the id one past the current tail.
        val newSegment = createSegment.create(segmentId + 1L, segment) as ListSegment
        // Append the new segment unless another one was linked in the meantime.
        do {
            // Links only if next is still null. If another thread linked a successor first, the
            // do-while exits without break and the outer loop moves on to that successor, dropping
            // newSegment.
            if (nextUpdater.compareAndSet(segment, null, newSegment)) {
                // A segment marked removed while it was last gets remove() called again once it
                // has a successor.
                if (segment.isRemoved()) {
                    segment.remove()
                }
                segment = newSegment
                break
            }
        } while (nextUpdater.get(segment) == null)
    }
}

/**
 * Follows the ContextWrapper chain through baseContext; it returns null once it reaches a context
 * that is neither an Activity nor a wrapper, such as an application context.
 */
fun getActivity(context: Context?): Activity? {
    if (context == null) {
        return null
    }
    if (context is Activity) {
        return context
    }
    if (context is ContextWrapper) {
        return getActivity(context.baseContext)
    }
    return null
}

/**
 * Uses the identity hash, never an overridden hashCode, printed in hex with no padding.
 */
fun Any?.toIdentityHexString(): String = Integer.toHexString(System.identityHashCode(this))

/**
 * Caches the result in intercepted, so the interceptor lookup runs once per instance; anything
 * that is not a LambdaBase is returned unchanged.
 */
fun ContinuationContext.interceptContinuation(): ContinuationContext {
    if (this !is LambdaBase) return this
    val cached = intercepted
    if (cached != null) return cached
    val interceptor = context.get(KeyedFunction.DISPATCHER_KEY) as DispatchInterceptor?
    val result: ContinuationContext = if (interceptor != null) CombinedContext(interceptor, this) else this
    intercepted = result
    return result
}

fun <T> singletonListOf(element: T): List<T> = Collections.singletonList(element)

/**
 * A missing entry for the app's own package is rethrown unchecked. Each path value tries its
 * primary metadata key and then its fallback key, and a null metadata bundle leaves them all null.
 */
fun readAppInfo(context: Context): FlutterAppInfo {
    val appInfo: ApplicationInfo = try {
        context.packageManager.getApplicationInfo(
            context.packageName,
            PackageManager.GET_META_DATA
        )
    } catch (e: PackageManager.NameNotFoundException) {
        throw RuntimeException(e)
    }

    val libappSoName = appInfo.metaData?.let { bundle ->
        bundle.getString(MetadataKeys.AOT_SHARED_LIBRARY_NAME.key, null)
            ?: bundle.getString(MetadataKeys.AOT_SHARED_LIBRARY_NAME_FALLBACK.key)
    }

    val vmSnapshotData = appInfo.metaData?.getString(MetadataKeys.VM_SNAPSHOT_DATA.key, null)
    val isolateSnapshotData = appInfo.metaData?.getString(MetadataKeys.ISOLATE_SNAPSHOT_DATA.key, null)

    val flutterAssetsPath = appInfo.metaData?.let { bundle ->
        bundle.getString(MetadataKeys.FLUTTER_ASSETS_DIR.key, null)
            ?: bundle.getString(MetadataKeys.FLUTTER_ASSETS_DIR_FALLBACK.key)
    }

    val nativeLibraryDir = appInfo.nativeLibraryDir

    return FlutterAppInfo().apply {
        // Falls back to default names when neither metadata key is set.
        aotSharedLibraryName = libappSoName ?: "libapp.so"
        flutterAssetsDir = flutterAssetsPath ?: "flutter_assets"
        this.nativeLibraryDir = nativeLibraryDir
    }
}

/**
 * Sizes a hash table so that i entries stay below the 0.75 load factor; for example 12 gives 12 /
 * 0.75 + 1 = 17. Very small sizes just get one spare slot, and sizes of 2^30 or more get
 * Int.MAX_VALUE.
 */
fun initialCapacity(i: Int): Int = when {
    i < 0 -> i // let HashMap/ LinkedHashMap constructor handle IAE
    i < 3 ->  i + 1
    i < 1073741824 -> (i / .75f + 1.0f).toInt() // 0.75 will give at most 75% rate of table occupation
    else -> Int.MAX_VALUE
}

/**
 * When neither context holds elements detected by the ContextKey fold, the two are joined with
 * plain plus; otherwise both are first rebuilt through folds. MainDispatcherHolder.dispatcher is
 * then added unless the result is that dispatcher or already has an element under
 * KeyedFunction.DISPATCHER_KEY.
 */
fun ContextHolder.mergeContext(added: ExecutionContext): ExecutionContext {
    val current = context()
    val currentHasCopyable = current.fold(false, ContextFolder.ContextKey) as Boolean
    val addedHasCopyable = added.fold(false, ContextFolder.ContextKey) as Boolean
    val combined = if (!currentHasCopyable && !addedHasCopyable) current.plus(added) else {
        (current.fold(EmptyExecutionContext.INSTANCE, ContextFolder(2, 5)) as ExecutionContext)
            .plus(if (addedHasCopyable) added.fold(EmptyExecutionContext.INSTANCE, ContextFolder.COPY_ELEMENTS) as ExecutionContext else added)
    }
    val defaultDispatcher = MainDispatcherHolder.dispatcher
    return if (combined !== defaultDispatcher && combined.get(KeyedFunction.DISPATCHER_KEY) == null) {
        combined.plus(defaultDispatcher)
    } else {
        combined
    }
}

/**
 * Writes lastUpdateTime as an 8-byte big-endian long, the form installProfile reads back with
 * readLong when deciding whether to skip.
 */
fun saveLastUpdateTime(packageInfo: PackageInfo, directory: File) {
    val metadataFile = File(directory, "profileinstaller_profileWrittenFor_lastUpdateTime.dat")
    try {
        DataOutputStream(FileOutputStream(metadataFile)).use { output ->
            output.writeLong(packageInfo.lastUpdateTime)
        }
    } catch (ex: IOException) {
        // Failing to record the update time is not fatal.
    }
}

@Throws(IOException::class)
fun readFully(stream: InputStream, len: Int): ByteArray {
    var offset = 0
    val fully = ByteArray(len)
    while (offset < len) {
        val read = stream.read(fully, offset, len - offset)
        check(read >= 0) { "Not enough bytes to read: $len" }
        offset += read
    }
    return fully
}

@Throws(IOException::class)
fun inflateBytes(stream: FileInputStream, compressedSize: Int, decompressedSize: Int): ByteArray {
    val inflater = Inflater()
    val decompressed = ByteArray(decompressedSize) { 0.toByte() }

    try {
        var totalBytesRead = 0
        var totalBytesInflated = 0
        val inputBuffer = ByteArray(2048)

        // Stops once the inflater finishes, needs a preset dictionary, or the declared input has
        // been read.
        while (!inflater.finished() && !inflater.needsDictionary() && totalBytesRead < compressedSize) {
            val bytesRead = stream.read(inputBuffer)
            check(bytesRead >= 0) {
                "Invalid zip data. Stream ended after $totalBytesRead " +
                        "bytes. Expected $compressedSize bytes"
            }
            totalBytesRead += bytesRead

            inflater.setInput(inputBuffer, 0, bytesRead)

            try {
                // The output offset advances by each call's yield, so successive chunks fill
                // decompressed contiguously and the remaining space caps every call.
                totalBytesInflated += inflater.inflate(
                    decompressed,
                    totalBytesInflated,
                    decompressedSize - totalBytesInflated
                )
            } catch (dataFormatException: DataFormatException) {
                // Converted so callers see corrupt data as the same exception type the checks
                // raise.
                throw IllegalStateException(dataFormatException.message)
            }
        }
        check(totalBytesRead == compressedSize) {
            "Didn't read enough bytes during decompression. " +
                    "expected=$compressedSize actual=$totalBytesRead"
        }
        // Together with the byte-count check, this rejects input that is cut short or inflates to
        // less than a complete stream.
        check(inflater.finished()) { "Inflater did not finish" }
    } finally {
        // Frees the inflater's native memory on both success and failure.
        inflater.end()
    }

    return decompressed
}

@Throws(IOException::class)
fun readLittleEndian(stream: InputStream, numBytes: Int): Long {
    val bytes = readFully(stream, numBytes)
    var value: Long = 0
    for (currentByte in 0 until numBytes) {
        val byteValue = bytes[currentByte].toInt().and(255)
        value += byteValue.toLong() shl 8 * currentByte
    }
    return value
}

@Throws(IOException::class)
fun ByteArrayOutputStream.writeLittleEndian(value: Long, numBytes: Int) {
    val result = ByteArray(numBytes)
    for (currentByte in 0 until numBytes) {
        result[currentByte] = (value shr (8 * currentByte) and 0xffL).toInt().toByte()
    }
    write(result)
}

@Throws(IOException::class)
fun ByteArrayOutputStream.writeUnsignedShort(value: Int) {
    // Writes the low byte first; only the low 16 bits of value survive.
    writeLittleEndian(value.toLong(), 2)
}

/**
 * Returns false for a null messenger or when building or sending throws, for example when send
 * raises RemoteException because the receiver is gone. Returns true once send returns.
 */
fun Messenger?.sendMessage(
    what: Int,
    message: String,
    confirmMessenger: Messenger? = null,
    options: ReplyHandler = DefaultOptions(5)
): Boolean {
    if (this == null) return false
    return runCatching {
        val msg = Message.obtain(null, what)
        msg.replyTo = confirmMessenger
        val bundle = Bundle()
        bundle.putString("id", message)
        // Runs after id is set, so options adds its fields to the same bundle.
        options.invoke(bundle)
        msg.data = bundle
        send(msg)
    }.isSuccess
}

/**
 * Sizes 0 and 1 avoid building a hash table. Larger inputs keep first-seen order, drop duplicates,
 * and get their table sized by initialCapacity.
 */
fun setOfElements(vararg elements: Any?): Set<Any?> =
    when (elements.size) {
        0 -> emptySet()
        1 -> Collections.singleton(elements[0])
        else -> elements.toCollection(LinkedHashSet(initialCapacity(elements.size)))
    }

/**
 * Any value other than a FailureResult, including null, counts as success and returns normally.
 */
fun throwOnFailure(result: Any?) {
    if (result is FailureResult) throw result.exception
}

/**
 * Tries toString plus the identity hash; if toString throws, it falls back to the class name.
 */
fun ContinuationContext.toDebugString(): String {
    if (this is CombinedContext) return this.toString()
    return runCatching { "$this@${toIdentityHexString()}" }.getOrNull() ?: javaClass.name + "@" + toIdentityHexString()
}

fun ContinuationContext.disposeChildren(context: ExecutionContext) {
    if (this is LinkedNode && context.get(UndispatchedKey.KEY) != null) {
        var node: LinkedNode? = this
        do node = node?.callerFrame()
        while (node != null)
    }
}

/**
 * Every early exit records false with ProfileVerification. The final record is true only when the
 * profile was written and writeLastUpdateTime was set, and diagnostics get a numeric code for each
 * outcome.
 */
fun installProfile(
    context: Context,
    executor: Executor,
    diagnostics: ValueSink,
    writeLastUpdateTime: Boolean
) {
    val applicationContext = context.applicationContext
    val packageName = applicationContext.packageName
    val applicationInfo = applicationContext.applicationInfo
    val assetManager = applicationContext.assets

    fun getReferenceProfileName(applicationInfo: ApplicationInfo): String {
        val sourceDir = File(applicationInfo.sourceDir)
        return sourceDir.name
    }

    val packageInfo = try {
        context.packageManager.getPackageInfo(packageName, 0)
    } catch (e: PackageManager.NameNotFoundException) {
        diagnostics.accept(7, e)
        ProfileVerification.write(context, false)
        return
    }

    val filesDirectory = context.filesDir

    // Only when writeLastUpdateTime is false, a stored time equal to the package's current update
    // time ends the run. A missing or unreadable file gives null, which never matches.
    if (!writeLastUpdateTime) {
        val metadata = File(filesDirectory, "profileinstaller_profileWrittenFor_lastUpdateTime.dat")
        val oldTime = if (metadata.exists()) {
            try {
                DataInputStream(FileInputStream(metadata)).use { input ->
                    input.readLong()
                }
            } catch (e: IOException) {
                null
            }
        } else {
            null
        }
        val lastUpdateTime = packageInfo.lastUpdateTime
        val hasSameLastUpdateTime = oldTime == lastUpdateTime
        if (hasSameLastUpdateTime) {
            diagnostics.accept(2, null)
        }

        if (hasSameLastUpdateTime) {
            Log.d(
                "ProfileInstaller",
                "Skipping profile installation for ${context.packageName}"
            )
            ProfileVerification.write(context, false)
            return
        }
    }

    Log.d(
        "ProfileInstaller", "Installing profile for ${context.packageName}"
    )

    val profilesMagic = ProfileConstants.MAGIC_PROF
    // The reference profile lives in a per-package folder under the system profile directory.
    val referenceProfilePath = File("/data/misc/profiles/cur/0", packageName)
    val referenceProfileFile = File(
        referenceProfilePath, "primary.prof"
    )
    // Only the base APK's file name is kept, e.g. base.apk from its full sourceDir path.
    val apkName = getReferenceProfileName(applicationInfo)

    var writer: ProfileWriter = ProfileWriter(
        assetManager,
        executor,
        diagnostics,
        apkName,
        referenceProfileFile
    )

    // A null desiredVersion ends the run, and the SDK level is sent along with the diagnostic.
    val desiredVersion = writer.desiredVersion as ByteArray?
    if (desiredVersion == null) {
        writer.report(
            3,
            Build.VERSION.SDK_INT
        )
        ProfileVerification.write(context, false)
        return
    }

    // The target must already be writable or be created empty here. Failing either step stops the
    // run before any asset is read.
    if (referenceProfileFile.exists()) {
        if (!referenceProfileFile.canWrite()) {
            writer.report(4, null)
            ProfileVerification.write(context, false)
            return
        }
    } else {
        try {
            referenceProfileFile.createNewFile()
        } catch (ioe: IOException) {
            writer.report(4, null)
            ProfileVerification.write(context, false)
            return
        }
    }

    // Must be set before the transcode and copy steps below, which throw IllegalStateException
    // when it is false.
    writer.deviceSupportsAot = true

    // Read the baseline profile from assets, if present.
    var stream: FileInputStream? = null
    try {
        stream = writer.openAsset(assetManager, "dexopt/baseline.prof")
    } catch (e: FileNotFoundException) {
        diagnostics.accept(6, e)
    } catch (e: IOException) {
        diagnostics.accept(7, e)
    }

    // The header is a 4-byte magic checked against MAGIC_PROF, then a 4-byte version passed to
    // readProfile. Any failure leaves bpLines null, so profile is cleared and the later steps are
    // skipped.
    if (stream != null) {
        var bpLines: Array<ProfileLine>? = null
        try {
            val magic = readFully(stream, 4)
            check(profilesMagic.contentEquals(magic)) { "Invalid magic" }

            val version = readFully(stream, 4)
            bpLines = ProfileConstants.readProfile(stream, version, writer.apkName)
        } catch (e: IOException) {
            diagnostics.accept(7, e)
        } catch (e: IllegalStateException) {
            diagnostics.accept(8, e)
        } finally {
            try {
                stream.close()
            } catch (ioe: IOException) {
                diagnostics.accept(7, ioe)
            }
        }
        writer.profile = bpLines
    }

    @Suppress("UNCHECKED_CAST")
    val desiredLines = writer.profile as Array<ProfileLine>?
    if (desiredLines != null) {
        // On API 31–34 the metadata asset is merged into the lines. A bad magic or malformed data
        // clears profile, so nothing is written, while a missing asset or an IO error keeps the
        // unmerged lines.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            when (Build.VERSION.SDK_INT) {
                31, 32, 33, 34 -> { // Merge the profile metadata on these API levels.
                    val updated = try {
                        val input = writer.openAsset(
                            assetManager,
                            "dexopt/baseline.profm"
                        )
                        if (input != null) {
                            input.use {
                                val magic = readFully(input, 4)
                                check(ProfileConstants.MAGIC_PROFM.contentEquals(magic)) {
                                    "Invalid magic"
                                }
                                val version = readFully(input, 4)
                                writer.profile = ProfileConstants.readMeta(
                                    input, version,
                                    desiredVersion,
                                    desiredLines
                                )
                            }
                            writer
                        } else {
                            null
                        }
                    } catch (fnfe: FileNotFoundException) {
                        diagnostics.accept(9, fnfe)
                        null
                    } catch (ioe: IOException) {
                        diagnostics.accept(7, ioe)
                        null
                    } catch (ise: IllegalStateException) {
                        writer.profile = null
                        diagnostics.accept(8, ise)
                        null
                    }
                    if (updated != null) {
                        writer = updated
                    }
                }

                else -> { }
            }
        }
    }

    // Transcode the profile and keep the result in transcodedProfile.
    val sink = writer.diagnostics as ValueSink
    // The output is magic, then the desired version header, then the transcoded body. A false
    // return from transcodeAndWrite leaves transcodedProfile unset, so nothing is copied, and
    // profile is cleared afterwards in every case.
    @Suppress("UNCHECKED_CAST")
    val bpLines = writer.profile as Array<ProfileLine>?
    val desiredHeader = writer.desiredVersion as ByteArray?
    if (bpLines != null && desiredHeader != null) {
        if (!writer.deviceSupportsAot) {
            throw IllegalStateException("This device doesn't support aot. Did you call deviceSupportsAotProfile()?")
        }
        try {
            val output = ByteArrayOutputStream()
            output.use { o ->
                o.write(profilesMagic)
                o.write(desiredHeader)
                val suc = ProfileConstants.transcodeAndWrite(o, desiredHeader, bpLines)
                if (!suc) {
                    val errorCode = 5
                    sink.accept(errorCode, null)
                    writer.profile = null
                } else {
                    writer.transcodedProfile = o.toByteArray()
                }
            }
        } catch (ioe: IOException) {
            sink.accept(7, ioe)
        } catch (e: IllegalStateException) {
            sink.accept(8, e)
        }
        writer.profile = null
    }

    // Copies the bytes to the target file in 512-byte chunks and reports success only after the
    // whole copy. Both held buffers are cleared in finally, whatever the outcome.
    val result = writer.transcodedProfile as ByteArray?
    val transcodeIsSuccessful = if (result == null) {
        false
    } else if (!writer.deviceSupportsAot) {
        throw IllegalStateException("This device doesn't support aot. Did you call deviceSupportsAotProfile()?")
    } else {
        try {
            ByteArrayInputStream(result).use { input ->
                val buffer = ByteArray(512)
                val output = FileOutputStream(writer.targetFile)
                output.use { o ->
                    var read = input.read(buffer)
                    while (read > 0) {
                        o.write(buffer, 0, read)
                        read = input.read(buffer)
                    }
                    writer.report(1, null)
                }
            }
            true
        } catch (fnfe: FileNotFoundException) {
            writer.report(6, fnfe)
            false
        } catch (ioe: IOException) {
            writer.report(7, ioe)
            false
        } finally {
            writer.transcodedProfile = null
            writer.profile = null
        }
    }

    // The update time is saved only after a successful write, so a failed run is tried again on
    // the next call with writeLastUpdateTime false.
    if (transcodeIsSuccessful) {
        saveLastUpdateTime(packageInfo, filesDirectory)
    }

    ProfileVerification.write(context, transcodeIsSuccessful && writeLastUpdateTime)
}

/**
 * Emits every element of the channel to the collector, as emitAll does, and cancels the channel
 * afterwards when consume is true. Null arguments resume a call saved in state. emitAll runs as a
 * coroutine started here; nothing in it suspends, so its outcome is known on return, and a failure
 * is rethrown.
 */
fun consumeEach(collector: Transform?, channel: ProducerChannel?, consume: Boolean, state: ContinuationState): Any? {
    val target = collector ?: state.owner
    val source = channel ?: state.flowCollector
    val consumeAfter = if (collector == null) state.invokedFromSuspend else consume
    var outcome: Result<kotlin.Unit>? = null
    val body: suspend () -> kotlin.Unit = { emitAll(target!!, source!!, consumeAfter) }
    body.startCoroutine(object : kotlin.coroutines.Continuation<kotlin.Unit> {
        override val context: kotlin.coroutines.CoroutineContext = kotlin.coroutines.EmptyCoroutineContext
        override fun resumeWith(result: Result<kotlin.Unit>) {
            outcome = result
        }
    })
    outcome!!.getOrThrow()
    return kotlin.Unit
}

/**
 * sendMessage with its defaults chosen by mask: bit 8 sends no reply messenger, and bit 16 (or no
 * options) fills the bundle with DefaultOptions(5).
 */
fun sendReply(m: Messenger?, what: Int, id: String, replyTo: Messenger?, options: ReplyHandler?, mask: Int): Boolean {
    val confirmMessenger = if (mask and 8 != 0) null else replyTo
    val filler = if (mask and 16 != 0 || options == null) DefaultOptions(5) else options
    return m.sendMessage(what, id, confirmMessenger, filler)
}

/**
 * The same as sendReply, for requests sent to a service.
 */
fun sendRequest(m: Messenger?, what: Int, id: String, replyTo: Messenger?, options: ReplyHandler?, mask: Int): Boolean =
    sendReply(m, what, id, replyTo, options, mask)
