/*
 * Holds the support code for the reading-card home-screen widgets and the reader screens, along
 * with general helpers they rely on. Card data lives in the reading_cards_v1 preferences.
 * saveCards writes the "cards" JSON array and copies each card's images into the reading-cards
 * folder, and bindCard records which card a widget shows under binding_<widgetId>. loadCards,
 * boundCard and loadCardIcon read this data back. The abstract ReadingCardSupport wraps one
 * database request and forwards its results to a ResultHandler. The companion functions pick
 * fonts, refresh rates and launcher icons, check indexes and arithmetic, and route key events on
 * older platforms, caching reflective lookups in shared static fields.
 */
package app.widget

import android.app.Activity
import android.app.Dialog
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.ContentResolver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Icon
import android.icu.text.DecimalFormatSymbols
import android.media.AudioDeviceInfo
import android.media.MicrophoneInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.TextDirectionHeuristic
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.util.SparseArray
import android.view.ActionMode
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import coroutine.BaseCoroutine
import dispatch.Dispatching
import emoji.MetadataTable
import androidx.core.content.res.FontResourcesParserCompat.FontFamilyFilesResourceEntry
import androidx.core.provider.FontsContractCompat.FontInfo
import fontstyle.StyleExtractor
import grouping.Group
import migration.MigrationApi
import migration.MigrationBlock
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.mewx.wenku8_flutter.ReaderActivity
import cards.AppUtils
import platform.Api28
import pm.Api33
import results.ResultHandler
import selection.SelectionCallbackWrapper
import sql.SqlStatement
import textparams.TextParams
import util.Helpers
import androidx.core.graphics.TypefaceCompatUtil
import views.Failures
import androidx.core.view.KeyEventDispatcher
import views.ViewKeyTracker
import views.ViewUtils
import app.platform.Palette
import app.platform.DisplayMode
import app.platform.ReaderPreference
import app.platform.ReadingHeatmap
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference
import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.math.RoundingMode
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.util.Collections
import java.util.IdentityHashMap
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlin.math.abs
import kotlin.math.min
import kotlin.reflect.KClass

/**
 * Base for one request identified by operation. Subclasses supply the arguments, the operation
 * name and the handler, and success and error just forward to that handler. The operation code
 * also decides what toString prints.
 */
abstract class ReadingCardSupport(@JvmField val operation: Int) : ResultHandler {
    init {
        when (operation) {
            16 -> {}
            18 -> Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())
            else -> ConcurrentHashMap<Any, Any>()
        }
    }

    /**
     * True only when the noResult argument equals Boolean.TRUE. A missing argument or any other
     * value gives false.
     */
    open val noResult: Boolean get() = java.lang.Boolean.TRUE == getArgument("noResult")

    abstract val inTransaction: Boolean

    /**
     * Printed first by toString when operation is 16.
     */
    abstract val operationName: String

    /**
     * Receives every result and error passed to success and error.
     */
    abstract val resultHandler: ResultHandler

    /**
     * Built fresh on each read from the sql and arguments arguments. Either may be absent and then
     * arrives as null, while an argument of another type makes the cast throw ClassCastException.
     */
    open val sqlStatement: SqlStatement
        get() = SqlStatement(getArgument("sql") as String?, getArgument("arguments") as List<*>?)

    /**
     * noResult, sqlStatement and toString all treat a null return as an absent argument.
     */
    abstract fun getArgument(argumentName: String): Any?

    override fun success(result: Any?) {
        resultHandler.success(result)
    }

    override fun error(details: Any?, message: String?) {
        resultHandler.error(details, message)
    }

    /**
     * Scores each font by twice its distance from the wanted weight, plus one when its italic flag
     * differs, and keeps the lowest score. Bit 1 of style asks for weight 700 instead of 400, and
     * bit 2 asks for italic. For style 3, a 700 upright font scores 1 and a 400 italic one scores
     * 600, so weight dominates. Ties keep the earlier font because only a strictly lower score
     * replaces it, and an empty array gives null.
     */
    open fun findBestFont(fonts: Array<FontInfo>, style: Int): FontInfo? {
        StyleExtractor(0)
        val weight = if ((style and 1) == 0) 400 else 700
        val italic = (style and 2) != 0
        var best: FontInfo? = null
        var bestScore = Int.MAX_VALUE
        for (font in fonts) {
            val score = abs(font.weight - weight) * 2 + (if (font.isItalic == italic) 0 else 1)
            if (best == null || bestScore > score) {
                best = font
                bestScore = score
            }
        }
        return best
    }

    abstract fun createFromFamilyEntry(
        context: Context,
        entry: FontFamilyFilesResourceEntry,
        resources: Resources,
        style: Int,
    ): Typeface?

    abstract fun createFromFontInfo(context: Context, fonts: Array<FontInfo>, style: Int): Typeface?

    open fun createFromFontInfoWithFallback(context: Context, fonts: List<*>, style: Int): Typeface? {
        // The base version throws whenever it is called, so this path works only through an
        // override.
        throw IllegalStateException("createFromFontInfoWithFallback must only be called on API 29+")
    }

    /**
     * Typeface.createFromFile needs a real path, so the resource is first copied into a temporary
     * file. Returns null if no temporary file can be made, the copy reports failure, or font
     * creation throws a RuntimeException.
     */
    open fun createFromResourcesFontFile(
        context: Context,
        resources: Resources,
        id: Int,
        path: String?,
        style: Int,
    ): Typeface? {
        val file = TypefaceCompatUtil.getTempFile(context) ?: return null
        try {
            if (!TypefaceCompatUtil.copyToFile(file, resources, id)) {
                return null
            }
            return Typeface.createFromFile(file.path)
        } catch (e: RuntimeException) {
            return null
        } finally {
            // Runs on every exit, including the early null return, so the temporary copy does not
            // outlive the call.
            file.delete()
        }
    }

    override fun toString(): String {
        return when (operation) {
            // Prints the operation name with the raw sql and argument list; absent values appear
            // as null.
            16 -> operationName + " " + (getArgument("sql") as String?) + " " + (getArgument("arguments") as List<*>?)
            else -> super.toString()
        }
    }

    companion object {
        /**
         * Set once the onMenuKeyEvent lookup has been tried, whether or not it succeeded, so
         * dispatchKeyEventCompat reflects at most once per process.
         */
        @JvmField
        var menuKeyMethodLookedUp: Boolean = false

        /**
         * The action bar's onMenuKeyEvent method found by that lookup, or null when the class has
         * none.
         */
        @JvmField
        var onMenuKeyEventMethod: Method? = null

        /**
         * The same one-time guard, for the Dialog key-listener field lookup.
         */
        @JvmField
        var dialogListenerLookedUp: Boolean = false

        /**
         * Dialog's mOnKeyListener field made accessible, or null when the field does not exist.
         */
        @JvmField
        var dialogKeyListenerField: Field? = null

        /**
         * Compares the declared return class exactly, so a subclass or a boxed type does not
         * match. Int::class maps to primitive int here.
         */
        @JvmStatic
        fun returnsType(method: Method, type: KClass<*>): Boolean {
            return method.returnType == type.java
        }

        /**
         * Flattens an audio device into a map of plain values, turning the int arrays into
         * ArrayLists. The address is read only on API 28 and above and is null below that.
         */
        @JvmStatic
        fun describeAudioDevice(device: AudioDeviceInfo): Map<String, Any?> {
            val address = if (Build.VERSION.SDK_INT >= 28) device.address else null
            return mapOf(
                "id" to device.id,
                "productName" to device.productName,
                "address" to address,
                "isSource" to device.isSource,
                "isSink" to device.isSink,
                "sampleRates" to toArrayList(device.sampleRates),
                "channelMasks" to toArrayList(device.channelMasks),
                "channelIndexMasks" to toArrayList(device.channelIndexMasks),
                "channelCounts" to toArrayList(device.channelCounts),
                "encodings" to toArrayList(device.encodings),
                "type" to device.type,
            )
        }

        /**
         * Upper-casing alone misses letters whose upper-case forms differ but whose lower-case
         * forms agree, so the upper-cased pair is also compared in lower case.
         */
        @JvmStatic
        fun charsEqualIgnoreCase(x: Char, y: Char, ignoreCase: Boolean): Boolean {
            if (x == y) return true
            if (!ignoreCase) return false
            val ux = x.uppercaseChar()
            val uy = y.uppercaseChar()
            return ux == uy || ux.lowercaseChar() == uy.lowercaseChar()
        }

        @Suppress("NAME_SHADOWING")
        @JvmStatic
        fun gcd(a: Long, b: Long): Long {
            // Both inputs must be non-negative. gcd(0, b) is b and gcd(a, 0) is a.
            Helpers.checkNonNegative(a, "a")
            Helpers.checkNonNegative(b, "b")
            if (a == 0L) return b
            if (b == 0L) return a
            // Common powers of two are set aside here and restored at the end as two raised to the
            // smaller exponent.
            val za = java.lang.Long.numberOfTrailingZeros(a)
            var a = a shr za
            val zb = java.lang.Long.numberOfTrailingZeros(b)
            var b = b shr zb
            // Binary GCD on the odd parts: subtract the smaller from the larger and strip factors of two.
            while (a != b) {
                // minDiffOrZero is diff when diff is negative and 0 otherwise. Without branching,
                // b becomes min(a, b) and absDiff becomes |a - b|. For gcd(12, 18) the odd parts
                // are 3 and 9. diff is -6, so b becomes 3 and a becomes 6 shifted right to 3. The
                // loop then stops, and 3 shifted left by min(2, 1) gives 6.
                val diff = a - b
                val minDiffOrZero = (diff shr 63) and diff
                val absDiff = diff - minDiffOrZero - minDiffOrZero
                b += minDiffOrZero
                a = absDiff shr java.lang.Long.numberOfTrailingZeros(absDiff)
            }
            return a shl min(za, zb)
        }

        /**
         * Works as get for a context made of one element: it returns the element when its key
         * matches, otherwise null.
         */
        @JvmStatic
        fun findEntryByKey(
            element: CoroutineContext.Element,
            key: CoroutineContext.Key<*>,
        ): CoroutineContext.Element? {
            return if (element.key == key) element else null
        }

        /**
         * Widens Int to Long and passes Long through. Every other type, and null, gives null.
         */
        @JvmStatic
        fun asLong(value: Any?): Long? {
            return value as? Long ?: (value as? Int)?.toLong()
        }

        @JvmStatic
        fun buildTextParams(tv: TextView): TextParams {
            val sdk = Build.VERSION.SDK_INT
            if (sdk >= 28) {
                return TextParams(Api28.textMetricsParams(tv))
            }
            // The paint is copied so that later changes to the view's paint do not alter the
            // returned parameters.
            val paint = TextPaint(tv.paint)
            var userlocale: TextDirectionHeuristic = TextDirectionHeuristics.FIRSTSTRONG_LTR
            val breakStrategy = tv.breakStrategy
            val hyphenationFrequency = tv.hyphenationFrequency

            // Password fields are laid out left to right whatever the text direction setting is.
            if (tv.transformationMethod is PasswordTransformationMethod) {
                userlocale = TextDirectionHeuristics.LTR
            } else if (sdk >= 28 &&
                (tv.inputType and InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_PHONE
            ) {
                // For phone input, direction follows the locale's first digit: right-to-left
                // digits give RTL, and everything else gives LTR.
                val directionality = Character.getDirectionality(
                    Api28.digitStrings(DecimalFormatSymbols.getInstance(tv.textLocale))[0]
                        .codePointAt(0)
                )

                userlocale =
                    if (directionality != Character.DIRECTIONALITY_RIGHT_TO_LEFT &&
                        directionality != Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC
                    ) TextDirectionHeuristics.LTR
                    else TextDirectionHeuristics.RTL
            } else {
                // An unresolved text direction falls back to FIRSTSTRONG_RTL in a right-to-left
                // layout and stays FIRSTSTRONG_LTR otherwise.
                val defaultIsRtl = tv.layoutDirection == View.LAYOUT_DIRECTION_RTL

                when (tv.textDirection) {
                    View.TEXT_DIRECTION_ANY_RTL -> userlocale = TextDirectionHeuristics.ANYRTL_LTR
                    View.TEXT_DIRECTION_LTR -> userlocale = TextDirectionHeuristics.LTR
                    View.TEXT_DIRECTION_RTL -> userlocale = TextDirectionHeuristics.RTL
                    View.TEXT_DIRECTION_LOCALE -> userlocale = TextDirectionHeuristics.LOCALE
                    // Leaves the initial FIRSTSTRONG_LTR in place.
                    View.TEXT_DIRECTION_FIRST_STRONG_LTR -> {}
                    View.TEXT_DIRECTION_FIRST_STRONG_RTL -> userlocale =
                        TextDirectionHeuristics.FIRSTSTRONG_RTL
                    else ->         // Default state is resolved by layout direction
                        if (defaultIsRtl) userlocale = TextDirectionHeuristics.FIRSTSTRONG_RTL
                }
            }

            return TextParams(paint, userlocale, breakStrategy, hyphenationFrequency)
        }

        @JvmStatic
        fun toArrayList(values: IntArray): ArrayList<Int> {
            return ArrayList(values.toList())
        }

        // True for every byte that is not a UTF-8 continuation byte.
        @JvmStatic
        fun isUtf8LeadByte(byte: Byte): Boolean = byte.toInt() > -0x41

        /**
         * Works as minusKey for a single-element context. Removing the matching key leaves the
         * empty context, and any other key leaves the element.
         */
        @JvmStatic
        fun findEntryOrEmpty(
            element: CoroutineContext.Element,
            key: CoroutineContext.Key<*>,
        ): CoroutineContext {
            return if (element.key == key) EmptyCoroutineContext else element
        }

        /**
         * Lists the two launcher aliases in a fixed order: LauncherOriginal at index 0 and
         * LauncherMonet at index 1. isThemedIconEnabled and setThemedIcon rely on these positions.
         */
        @JvmStatic
        fun launcherComponents(context: Context): ArrayList<ComponentName> {
            val aliases = listOf("LauncherOriginal", "LauncherMonet")
            val components = ArrayList<ComponentName>(aliases.size)
            for (alias in aliases) {
                components.add(ComponentName(context.packageName, context.packageName + "." + alias))
            }
            return components
        }

        /**
         * True only on API 33 and above, and only when both aliases resolve and target the main
         * activity. A missing alias turns the NameNotFoundException into false.
         */
        @JvmStatic
        fun isThemedIconSupported(context: Context): Boolean {
            // Not offered on debuggable builds.
            if (Build.VERSION.SDK_INT >= 33 && (context.applicationInfo.flags and 2) == 0) {
                try {
                    return launcherComponents(context).all { name ->
                        context.packageManager.getActivityInfo(name, 512).targetActivity ==
                            "org.mewx.wenku8_flutter.MainActivity"
                    }
                } catch (e: PackageManager.NameNotFoundException) {
                }
            }
            return false
        }

        /**
         * Opens the reader activity for a reading surface. The action embeds the surface and the
         * request code, so intents for different surfaces or codes stay distinct PendingIntents
         * instead of replacing one another. A null surface gives an action such as reading.null.3.
         */
        @JvmStatic
        fun readingPendingIntent(requestCode: Int, context: Context, surface: String?): PendingIntent {
            return PendingIntent.getActivity(
                context,
                requestCode,
                Intent(context, ReaderActivity::class.java)
                    .setAction("reading.$surface.$requestCode")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("wenku_reading_surface", surface),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }

        /**
         * Replaces the whole card list. Each card needs an id of 1 to 64 letters, digits,
         * underscores or hyphens, plus six images: small, medium and large, each in light and dark
         * variants. Images are copied into the reading-cards folder under random names. The images
         * object is rewritten to point at the copies, while a sources object keeps the canonical
         * originals. Preferences are committed only after every card passes, and unreferenced
         * copies are removed afterwards.
         */
        @JvmStatic
        fun saveCards(c: Context, json: String?) {
            val cards = JSONArray(json)
            val cardDir = File(c.filesDir, "reading-cards")
            cardDir.mkdirs()
            val kept = LinkedHashSet<String>()
            val created = ArrayList<File>()
            // The previous list is read first so that unchanged images can be reused instead of
            // copied again.
            val previous = jsonObjects(loadCards(c))
            try {
                for (card in jsonObjects(cards)) {
                    val id = card.getString("id")
                    require(Regex("[a-zA-Z0-9_-]{1,64}").matches(id))
                    // A card with a new id has no old entry, so all of its images are copied.
                    val old = previous.firstOrNull { it.optString("id") == card.getString("id") }
                    val images = card.getJSONObject("images")
                    // A separate copy of images, so the original paths can be kept while images
                    // itself is overwritten with the copied paths.
                    val sources = JSONObject(images.toString())
                    for (size in listOf("small", "medium", "large")) {
                        for (variant in listOf("light", "dark")) {
                            val key = size + "_" + variant
                            // Canonicalising first means the prefix check below compares resolved
                            // paths, with links and .. segments already removed. The upper size
                            // bound, 2097152 bytes, is 2 MiB.
                            val source = File(images.getString(key)).canonicalFile
                            sources.put(key, source.path)
                            // Only files inside the app's data directory and of a sane size are accepted.
                            require(
                                source.path.startsWith(File(c.applicationInfo.dataDir).canonicalPath + "/") &&
                                    source.length() in 8L..2097152L
                            )
                            // Reuse the earlier copy when it was made from the same source file.
                            var stored: String? = old?.optJSONObject("images")?.optString(key)
                            // optString gives an empty string for a missing key. File("") has no
                            // parent equal to cardDir, so such an entry is also rejected below.
                            if (stored != null) {
                                val oldSources = old?.optJSONObject("sources")
                                // A stored copy is kept only if it was made from the same
                                // canonical source, still sits directly in the card folder, and
                                // still exists as a file.
                                if (oldSources?.optString(key) != source.path ||
                                    File(stored).parentFile != cardDir ||
                                    !File(stored).isFile
                                ) {
                                    stored = null
                                }
                            }
                            if (stored == null) {
                                // copyTo does not overwrite by default, and the random UUID name
                                // makes each copy new. Every copy is recorded so that a later
                                // failure can delete it.
                                val copy = File(cardDir, "${UUID.randomUUID()}.png")
                                source.copyTo(copy)
                                created.add(copy)
                                stored = copy.path
                            }
                            images.put(key, stored)
                            // Every path still in use, whether reused or new, is remembered for
                            // the clean-up after the commit.
                            kept.add(stored)
                        }
                    }
                    card.put("sources", sources)
                }
                // A failed commit throws IllegalStateException, which the catch handles like any
                // other failure.
                check(
                    c.getSharedPreferences("reading_cards_v1", 0).edit()
                        .putString("cards", cards.toString()).commit()
                )
            } catch (e: Exception) {
                // Deletes only the copies made by this call. Reused files and the previously
                // committed list stay as they were, because nothing was saved.
                for (file in created) {
                    file.delete()
                }
                throw e
            }
            // Runs only after a successful commit. Any file in the folder not named by the new
            // list, such as copies for replaced or removed cards, is deleted. A null listing skips
            // the clean-up.
            val files = cardDir.listFiles()
            if (files != null) {
                files.filter { it.path !in kept }.forEach { it.delete() }
            }
            // Widgets redraw only after both the preferences and the folder match the new list.
            AppUtils.refreshWidgets(c)
        }

        /**
         * Returns the distinct refresh rates available at the current mode's resolution in
         * ascending order, ignoring non-finite and non-positive rates.
         */
        @JvmStatic
        fun collectDistinctSizes(current: DisplayMode, modes: List<DisplayMode>): ArrayList<Float> {
            val rates = modes
                .filter {
                    it.width == current.width &&
                        it.height == current.height &&
                        it.rate.isFinite() &&
                        it.rate > 0f
                }
                .map { it.rate }
                .sorted()
            // Rates closer than half a hertz count as one.
            val distinct = ArrayList<Float>()
            // Rates are sorted and each is compared with all kept ones, so the first rate of a
            // cluster wins: 59.94, 60.0 and 90.0 give 59.94 and 90.0.
            for (rate in rates) {
                if (distinct.none { abs(it - rate) < 0.5f }) {
                    distinct.add(rate)
                }
            }
            return distinct
        }

        // Finds the emoji metadata table inside the font's "meta" table.
        @JvmStatic
        @Throws(IOException::class)
        fun readMetadata(mapped: MappedByteBuffer): MetadataTable {
            // Works on a duplicate so the caller's buffer position and byte order are left
            // untouched. The font header is read big-endian.
            val buffer = mapped.duplicate()
            buffer.order(ByteOrder.BIG_ENDIAN)
            (buffer as Buffer).position(buffer.position() + 4)
            // Skips the first 4 header bytes and reads the table count as an unsigned 16-bit
            // value. More than 100 tables is treated as unreadable.
            val tableCount = buffer.short.toInt() and 0xffff
            if (tableCount > 100) {
                throw IOException("Cannot read metadata.")
            }
            (buffer as Buffer).position(buffer.position() + 6)
            // Stays -1 unless a table record carries the wanted tag. It then holds that table's
            // offset from the start of the data.
            var metaOffset = -1L
            // Each record is 16 bytes: a tag, 4 skipped bytes, an unsigned 32-bit offset, and 4
            // more skipped bytes.
            for (i in 0 until tableCount) {
                val tag = buffer.int
                (buffer as Buffer).position(buffer.position() + 4)
                val offset = buffer.int.toLong() and 0xffffffffL
                (buffer as Buffer).position(buffer.position() + 4)
                if (tag == 1835365473) {
                    metaOffset = offset
                    break
                }
            }
            // Moves to the found table, skips 12 header bytes, and walks its entries of tag,
            // offset and one ignored 32-bit value. Entry offsets are relative to the table start,
            // hence offset + metaOffset.
            if (metaOffset != -1L) {
                (buffer as Buffer).position(buffer.position() + (metaOffset - buffer.position()).toInt())
                (buffer as Buffer).position(buffer.position() + 12)
                val entryCount = buffer.int.toLong() and 0xffffffffL
                var i = 0
                while (i < entryCount) {
                    val tag = buffer.int
                    val offset = buffer.int.toLong() and 0xffffffffL
                    buffer.int
                    if (tag == 1164798569 || tag == 1701669481) {
                        (buffer as Buffer).position((offset + metaOffset).toInt())
                        val table = MetadataTable()
                        // The data found there is little-endian. Its first int is the distance to
                        // the root table. Subtracting the int stored at the root gives the start
                        // of its field index, and that index's first short is its size.
                        buffer.order(ByteOrder.LITTLE_ENDIAN)
                        val position = buffer.position() + buffer.getInt(buffer.position())
                        table.buffer = buffer
                        table.position = position
                        table.vtableStart = position - buffer.getInt(position)
                        table.vtableSize = (table.buffer as ByteBuffer).getShort(table.vtableStart).toInt()
                        return table
                    }
                    i++
                }
            }
            // Reached when no table record, or no entry in the table, carries a wanted tag.
            throw IOException("Cannot read metadata.")
        }

        /**
         * Reads each alias's effective state. The default state falls back to the manifest's
         * enabled flag, an explicit enable counts as on, and every other state counts as off.
         * Exactly one alias must be on, or IllegalStateException is thrown. The result tells
         * whether that alias is the second one, LauncherMonet.
         */
        @JvmStatic
        fun isThemedIconEnabled(context: Context): Boolean {
            val states = launcherComponents(context).map { name ->
                when (context.packageManager.getComponentEnabledSetting(name)) {
                    PackageManager.COMPONENT_ENABLED_STATE_DEFAULT ->
                        context.packageManager.getActivityInfo(name, 512).enabled
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> true
                    else -> false
                }
            }
            check(states.count { it } == 1) { "Exactly one icon launcher must be enabled" }
            return states[1]
        }

        /**
         * Reports the system tonal palettes and the launcher icon state. On API 31 and above there
         * are five palettes of 13 tones. Each colour is widened to an unsigned Long so the alpha
         * byte does not make it negative: opaque 0xFF000000 becomes 4278190080. Below API 31,
         * palettes is null.
         */
        @JvmStatic
        fun describeTheme(context: Context): Map<String, Any?> {
            val resources = context.resources
            val tones = listOf(1000, 900, 800, 700, 600, 500, 400, 300, 200, 100, 50, 10, 0)
            val palettes =
                if (Build.VERSION.SDK_INT >= 31) {
                    listOf("accent1", "accent2", "accent3", "neutral1", "neutral2").map { name ->
                        tones.map { tone ->
                            val identifier = resources.getIdentifier("system_${name}_$tone", "color", "android")
                            // A missing tonal resource throws IllegalStateException instead of
                            // yielding colour 0.
                            check(identifier != 0) { "System tonal resource missing" }
                            resources.getColor(identifier, context.theme).toLong() and 0xffffffffL
                        }
                    }
                } else {
                    null
                }
            val iconSupported = isThemedIconSupported(context)
            // When the themed icon is not supported, this flag reads true and isThemedIconEnabled
            // is not called at all.
            val themedIcon = !iconSupported || isThemedIconEnabled(context)
            return mapOf(
                "palettes" to palettes,
                "iconSupported" to iconSupported,
                "themedIcon" to themedIcon,
            )
        }

        /**
         * Draws a heatmap of reading days as dots in a grid of 7 rows and 7, 13 or 26 columns, for
         * range 0, range 1 or anything else. Sizes are given in unscaled units. The bitmap is
         * width times scale by height times scale pixels, at least 1 by 1. The canvas is scaled so
         * that all drawing below uses the unscaled units.
         */
        @JvmStatic
        fun renderCalendarBitmap(
            calendar: ReadingHeatmap,
            range: Int,
            theme: String,
            scale: Float,
            width: Float,
            height: Float,
            palette: Palette?,
        ): Bitmap {
            val order = if (range == 0) 7 else if (range == 1) 13 else 26
            val bitmapWidth = (width * scale).toInt()
            val bitmapHeight = (height * scale).toInt()
            val bitmap =
                Bitmap.createBitmap(
                    if (bitmapWidth < 1) 1 else bitmapWidth,
                    if (bitmapHeight < 1) 1 else bitmapHeight,
                    Bitmap.Config.ARGB_8888,
                )
            val canvas = Canvas(bitmap)
            canvas.scale(scale, scale)
            // Without a palette, the theme name picks four fixed colours, and an unmatched name
            // gets the last set. The colours are passed to the Palette constructor's four
            // parameters in list order.
            val actualPalette =
                if (palette == null) {
                    val hex =
                        when (theme) {
                            "constellation" -> listOf("101629", "A5B0CD", "B4A3F5", "334267")
                            "editorial" -> listOf("FAF6E9", "6F6854", "9B8141", "DAD0AD")
                            "signal" -> listOf("F0F1E8", "5F6F69", "4F7E6C", "C8D098")
                            "ink" -> listOf("F6F4E9", "607167", "A4473A", "B8D1C7")
                            "score" -> listOf("FFF4F3", "786275", "C84D76", "F0BACD")
                            "shelf" -> listOf("EEF4F0", "5C6C63", "3E7361", "BED3C7")
                            "festival" -> listOf("F2F8FB", "566F7D", "E47843", "AECEDF")
                            else -> listOf("F7F8F6", "66727B", "2E769E", "C8D9E0")
                        }
                    val colors = hex.map { Color.parseColor("#$it") }
                    Palette(colors[0], colors[1], colors[2], colors[3])
                } else {
                    palette
                }
            val axis = actualPalette.muted
            val revoked = actualPalette.accent
            val empty = actualPalette.background
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            // The left 15 units hold the row labels. With width 200 and range 1, each column is
            // 185 / 13, about 14.2 units wide.
            val cellW = (width - 15f) / order
            val cellH = height / 7f
            // The dot radius is 30% of the smaller cell side, capped at 2.7 units.
            val radius = min(2.7f, min(cellW, cellH) * 0.3f)
            paint.textSize = 8f
            paint.color = axis
            // Labels sit on rows 0, 2, 4 and 6 at x 0. Subtracting half of descent plus ascent
            // centres each label vertically on its row.
            listOf(0 to "\u4e00", 2 to "\u4e09", 4 to "\u4e94", 6 to "\u65e5").forEach { (y, label) ->
                canvas.drawText(
                    label,
                    0f,
                    (y + 0.5f) * cellH - (paint.descent() + paint.ascent()) / 2f,
                    paint,
                )
            }
            // Days run down the columns: index / 7 is the column and index % 7 is the row, so
            // index 9 lands in column 1, row 2.
            calendar.recentDays(range).forEachIndexed { index, day ->
                if (!day.future) {
                    val cx = (index / 7 + 0.5f) * cellW + 15f
                    val cy = (index % 7 + 0.5f) * cellH
                    // Style, stroke width and colour are set again for every dot, because the
                    // shared paint may still hold the today-ring settings from the previous day.
                    paint.strokeWidth = 0.7f
                    paint.style = if (day.level() == null) Paint.Style.STROKE else Paint.Style.FILL
                    // A missing level draws an outline blended 45% toward axis, and level 0 blends
                    // 62% toward primarySoft. Levels 1 to 3 blend 28%, 51% and 74% toward revoked,
                    // and higher levels use revoked fully.
                    paint.color =
                        when (day.level()) {
                            null -> blendColors(0.45f, empty, axis)
                            0 -> blendColors(0.62f, empty, actualPalette.secondary)
                            1 -> blendColors(0.28f, empty, revoked)
                            2 -> blendColors(0.51f, empty, revoked)
                            3 -> blendColors(0.74f, empty, revoked)
                            else -> revoked
                        }
                    canvas.drawCircle(cx, cy, radius, paint)
                    if (day.today) {
                        paint.style = Paint.Style.STROKE
                        paint.strokeWidth = 0.8f
                        paint.color = revoked
                        // The today ring extends 1.3 units beyond the dot but stays half a unit
                        // inside half of the smaller cell side.
                        canvas.drawCircle(cx, cy, min(1.3f + radius, min(cellW, cellH) / 2f - 0.5f), paint)
                    }
                }
            }
            return bitmap
        }

        /**
         * Loads one stored card image for a size and variant, such as medium and dark. The stored
         * path must lie directly in the reading-cards folder, or IllegalArgumentException is
         * thrown. The whole file is read into memory for the icon.
         */
        @JvmStatic
        @Throws(IOException::class, JSONException::class)
        fun loadCardIcon(card: JSONObject, size: String?, context: Context, variant: String?): Icon {
            val png = card.getJSONObject("images").getString(size + "_" + variant)
            require(File(png).parentFile == File(context.filesDir, "reading-cards"))
            val bytes = File(png).readBytes()
            return Icon.createWithData(bytes, 0, bytes.size)
        }

        /**
         * Pairs with writeNullable: a leading non-zero int means a value follows and is read by
         * creator, and zero means null.
         */
        @JvmStatic
        fun readNullable(parcel: Parcel, creator: Parcelable.Creator<*>): Any? {
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel)
            }
            return null
        }

        /**
         * Nulls the indexes from fromIndex up to but not including toIndex. An empty or reversed
         * range changes nothing, and indexes outside the array throw.
         */
        @JvmStatic
        fun clearRange(array: Array<Any?>, fromIndex: Int, toIndex: Int) {
            for (index in fromIndex until toIndex) {
                array[index] = null
            }
        }

        // Runs every migration, then all clean-ups; later clean-up failures are attached to the first one.
        @JvmStatic
        suspend fun runMigrations(migrations: List<*>, api: MigrationApi) {
            // The list is handed to MigrationBlock, and whatever clean-ups it holds once
            // updateData returns run in order. If updateData throws, no clean-up runs.
            val cleanUps = ArrayList<suspend () -> Unit>()
            api.updateData(MigrationBlock(migrations, cleanUps, null))
            var failure: Throwable? = null
            for (cleanUp in cleanUps) {
                try {
                    cleanUp()
                } catch (e: Throwable) {
                    if (failure == null) {
                        failure = e
                    } else {
                        failure.addSuppressed(e)
                    }
                }
            }
            if (failure != null) {
                throw failure
            }
        }

        /**
         * With no starting group: no names give null, one name gives that group straight from the
         * map, and several names give a new Group merged from each. With a starting group, the
         * named groups are merged into it in place and it is returned. An empty names array
         * returns group unchanged, including null.
         */
        @JvmStatic
        fun mergeGroupsByName(group: Group?, names: Array<String>?, groups: Map<String, Group>): Group? {
            if (group == null) {
                if (names == null) {
                    return null
                }
                if (names.size == 1) {
                    return groups[names[0]]
                }
                if (names.size > 1) {
                    val merged = Group()
                    for (name in names) {
                        merged.merge(groups[name])
                    }
                    return merged
                }
            } else {
                if (names != null && names.size == 1) {
                    group.merge(groups[names[0]])
                    return group
                }
                if (names != null && names.size > 1) {
                    for (name in names) {
                        group.merge(groups[name])
                    }
                }
            }
            return group
        }

        /**
         * getJSONObject throws JSONException when an element is not an object, so one bad entry
         * fails the whole conversion.
         */
        @JvmStatic
        fun jsonObjects(array: JSONArray): ArrayList<JSONObject> {
            return (0 until array.length()).mapTo(ArrayList(array.length())) { array.getJSONObject(it) }
        }

        /**
         * Fills buffer as far as the stream allows and returns the count. The count is below
         * buffer.size only at end of stream.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun readInto(stream: InputStream, buffer: ByteArray): Int {
            var total = 0
            while (total < buffer.size) {
                val read = stream.read(buffer, total, buffer.size - total)
                if (read < 0) {
                    break
                }
                // A zero-byte read would make the loop spin, so a single-byte read is tried
                // instead. It blocks until a byte arrives or the stream ends.
                if (read != 0) {
                    total += read
                    continue
                }
                val single = stream.read()
                if (single < 0) {
                    break
                }
                buffer[total] = single.toByte()
                total++
            }
            return total
        }

        /**
         * Builds the message for a position that failed its check. A negative index is reported
         * first, and a negative size is itself an argument error. Otherwise the message says the
         * index exceeded size.
         */
        @JvmStatic
        fun badPositionIndex(desc: String?, index: Int, size: Int): String {
            if (index < 0) {
                return Helpers.lenientFormat("%s (%s) must not be negative", desc, index)
            }
            if (size < 0) {
                throw IllegalArgumentException("negative size: $size")
            }
            return Helpers.lenientFormat("%s (%s) must not be greater than size (%s)", desc, index, size)
        }

        // Returns Long.MAX_VALUE or Long.MIN_VALUE instead of overflowing.
        @JvmStatic
        fun saturatedMultiply(a: Long, b: Long): Long {
            // For each value, the leading-zero counts of the value and its complement add up to
            // the number of high bits that are pure sign. Above 65 in total, the product needs at
            // most 63 bits and cannot overflow.
            val leadingZeros =
                java.lang.Long.numberOfLeadingZeros(a) +
                    java.lang.Long.numberOfLeadingZeros(a.inv()) +
                    java.lang.Long.numberOfLeadingZeros(b) +
                    java.lang.Long.numberOfLeadingZeros(b.inv())
            if (leadingZeros > 65) {
                return a * b
            }
            // limit is Long.MAX_VALUE when the signs agree. When they differ, the added 1 wraps it
            // to Long.MIN_VALUE, so multiplying -2 by a huge positive value saturates to the
            // negative end.
            val limit = ((a xor b) ushr 63) + Long.MAX_VALUE
            // Below 64 sign bits, or for a negative a times Long.MIN_VALUE, overflow is certain.
            // Otherwise the product is checked by dividing back: if that does not give b, the
            // product overflowed and limit is returned.
            if (!((leadingZeros < 64) or ((b == Long.MIN_VALUE) and (a < 0L)))) {
                val result = a * b
                if (a == 0L || result / a == b) {
                    return result
                }
            }
            return limit
        }

        /**
         * Links a widget to a stored card. The widget must belong to this app; an unknown widget
         * id yields a null package and fails the same check. The card id must exist in the saved
         * list. Any stored quote for that widget is removed in the same commit, and a failed
         * commit throws IllegalStateException.
         */
        @JvmStatic
        fun bindCard(widgetId: Int, c: Context, cardId: String?) {
            val packageName = AppWidgetManager.getInstance(c).getAppWidgetInfo(widgetId)?.provider?.packageName
            require(packageName == c.packageName)
            val cards = jsonObjects(loadCards(c))
            require(cards.any { it.optString("id") == cardId })
            check(
                c.getSharedPreferences("reading_cards_v1", 0).edit()
                    .putString("binding_$widgetId", cardId)
                    .remove("quote_$widgetId")
                    .commit()
            )
            AppUtils.refreshWidgets(c)
        }

        /**
         * Picks the display mode to request for a target refresh rate, among modes of the current
         * resolution with a finite, positive rate. A target of -1 returns rate 0 with mode 0
         * without looking at the list. Null means no mode is usable.
         */
        @JvmStatic
        fun selectClosestSize(
            sdkInt: Int,
            current: DisplayMode,
            modes: List<DisplayMode>,
            targetRate: Float,
        ): ReaderPreference? {
            val currentModeId = current.id

            if (targetRate == -1f) return ReaderPreference(0f, 0)

            var filteredModes: List<DisplayMode> =
                modes.asSequence()
                    .filter { it.width == current.width && it.height == current.height }
                    .filter { it.rate.isFinite() && it.rate > 0f }
                    .toList()

            // A positive target keeps only modes at most half a hertz above it; if none qualify,
            // only the slowest mode is kept. For modes 60, 90 and 120, target 90 keeps 60 and 90,
            // and target 30 keeps just 60.
            if (targetRate > 0f) {
                filteredModes =
                    filteredModes
                        .filter { it.rate <= 0.5f + targetRate }
                        .ifEmpty {
                            val closest = filteredModes.minByOrNull { it.rate }
                            if (closest != null) listOf(closest) else emptyList()
                        }
            }

            // The highest rate wins. At equal rates the current mode is preferred, because true
            // compares greater than false.
            val best =
                filteredModes.maxWithOrNull { a, b ->
                    val diff = compareValues(a.rate, b.rate)
                    if (diff != 0) diff
                    else compareValues(a.id == currentModeId, b.id == currentModeId)
                } ?: return null

            // On API 34 and above without a positive target, the mode id is reported as 0.
            // Otherwise the chosen mode's id is returned.
            val modeId = if (targetRate > 0f || sdkInt < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) best.id else 0
            return ReaderPreference(best.rate, modeId)
        }

        /**
         * Moves each channel the given fraction of the way from from toward to, truncating the
         * result. Fraction 0.5 between black and white gives 127 per channel. Color.rgb makes the
         * result fully opaque.
         */
        @JvmStatic
        fun blendColors(fraction: Float, from: Int, to: Int): Int {
            val red = ((Color.red(to) - Color.red(from)) * fraction + Color.red(from)).toInt()
            val green = ((Color.green(to) - Color.green(from)) * fraction + Color.green(from)).toInt()
            return Color.rgb(red, green, ((Color.blue(to) - Color.blue(from)) * fraction + Color.blue(from)).toInt())
        }

        /**
         * Sets the distance from the view's top to its first baseline. Negative values throw, and
         * API 28 and above use the platform call.
         */
        @JvmStatic
        fun setTopPaddingFromFont(view: TextView, paddingTopSp: Int) {
            if (paddingTopSp < 0) {
                throw IllegalArgumentException()
            }

            if (Build.VERSION.SDK_INT >= 28) {
                Api28.setFirstBaselineToTopHeight(view, paddingTopSp)
                return
            }

            val metrics = view.paint.fontMetricsInt
            // Font metrics above the baseline are negative, so the top padding is the wanted
            // height minus that distance. An ascent of -20 with 32 requested gives padding 12. If
            // the font alone already reaches the wanted height, the padding is left unchanged.
            val lineHeight = if (view.includeFontPadding) metrics.top else metrics.ascent

            if (paddingTopSp > abs(lineHeight)) {
                val paddingDiff = paddingTopSp + lineHeight
                view.setPadding(view.paddingLeft, paddingDiff, view.paddingRight, view.paddingBottom)
            }
        }

        /**
         * Accepts only readable regular files, and only while import is enabled, whose names end
         * in .txt or .epub in any letter case.
         */
        @JvmStatic
        fun isReadableBookFile(
            displayName: String,
            isFile: Boolean,
            canRead: Boolean,
            isImportEnabled: Boolean,
        ): Boolean {
            return isFile &&
                canRead &&
                isImportEnabled &&
                (displayName.endsWith(".txt", true) || displayName.endsWith(".epub", true))
        }

        /**
         * Bottom counterpart of setTopPaddingFromFont, with no platform shortcut. The descent or
         * bottom metric is positive, so descent 5 with 12 requested gives padding 7. Requests no
         * larger than the metric leave the padding as it is.
         */
        @JvmStatic
        fun setBottomPaddingFromFont(view: TextView, paddingBottomSp: Int) {
            if (paddingBottomSp < 0) {
                throw IllegalArgumentException()
            }

            val metrics = view.paint.fontMetricsInt
            val lineHeight = if (view.includeFontPadding) metrics.bottom else metrics.descent

            if (paddingBottomSp > abs(lineHeight)) {
                val paddingDiff = paddingBottomSp - lineHeight
                view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, paddingDiff)
            }
        }

        /**
         * Returns the card bound to the widget, or null when nothing is bound or the bound card is
         * no longer in the saved list.
         */
        @JvmStatic
        fun boundCard(context: Context, widgetId: Int): JSONObject? {
            return jsonObjects(loadCards(context)).firstOrNull {
                it.optString("id") ==
                    context.getSharedPreferences("reading_cards_v1", 0).getString("binding_$widgetId", null)
            }
        }

        /**
         * Switches between the two launcher aliases. Throws IllegalStateException when themed
         * icons are unsupported, and does nothing when the state already matches. On API 33 and
         * above, both aliases' states are set in one call and then read back.
         */
        @JvmStatic
        fun setThemedIcon(context: Context, enabled: Boolean) {
            check(isThemedIconSupported(context)) { "Themed icon is unavailable" }
            if (Build.VERSION.SDK_INT >= 33) {
                val components = launcherComponents(context)
                if (isThemedIconEnabled(context) != enabled) {
                    // Saved before any change so the catch below can restore both aliases exactly
                    // as they were.
                    val previousStates = components.map { context.packageManager.getComponentEnabledSetting(it) }
                    try {
                        val packageManager = context.packageManager
                        Api33.prepare()
                        // Api33.prepare is called before each enabledSetting. The two aliases
                        // always receive opposite values, swapped according to enabled.
                        val original = Api33.enabledSetting(components[0], if (enabled) 2 else 1)
                        Api33.prepare()
                        val monet = Api33.enabledSetting(components[1], if (enabled) 1 else 2)
                        packageManager.setComponentEnabledSettings(listOf(original, monet))
                        // A mismatch after the change goes through the same restore path as an
                        // exception.
                        check(isThemedIconEnabled(context) == enabled) { "Icon state was not applied" }
                    } catch (e: Exception) {
                        // Restore the previous launcher states before reporting the failure.
                        try {
                            val packageManager = context.packageManager
                            packageManager.setComponentEnabledSettings(
                                components.mapIndexed { index, name ->
                                    Api33.prepare()
                                    Api33.enabledSetting(name, previousStates[index])
                                }
                            )
                        } catch (restoreError: Exception) {
                            e.addSuppressed(restoreError)
                        }
                        throw e
                    }
                }
            }
        }

        /**
         * Bad data does not throw here. Unparsable or non-array content in the cards preference
         * yields an empty array, and a missing key defaults to an empty JSON array.
         */
        @JvmStatic
        fun loadCards(c: Context): JSONArray {
            val cards: Any =
                try {
                    JSONArray(c.getSharedPreferences("reading_cards_v1", 0).getString("cards", "[]"))
                } catch (e: Throwable) {
                    createFailure(e)
                }
            val fallback = JSONArray()
            return (if (cards is Result<*>) fallback else cards) as JSONArray
        }

        /**
         * Stores the surrounding text and selection for an input method under the androidx
         * EditorInfoCompat extra keys, creating the extras bundle if needed. The text is copied
         * into a SpannableStringBuilder, so later edits to the caller's text are not seen.
         */
        @JvmStatic
        fun setSurroundingText(info: EditorInfo, text: CharSequence?, head: Int, end: Int) {
            if (info.extras == null) {
                info.extras = Bundle()
            }
            val copy = if (text != null) SpannableStringBuilder(text) else null
            info.extras.putCharSequence("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SURROUNDING_TEXT", copy)
            info.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_HEAD", head)
            info.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_END", end)
        }

        /**
         * The message is formatted only when the check fails, so a passing check does no string
         * work.
         */
        @JvmStatic
        fun checkArgument(expression: Boolean, template: String?, value: Long) {
            if (!expression) {
                throw IllegalArgumentException(Helpers.lenientFormat(template, value))
            }
        }

        /**
         * Starts block as a coroutine with receiver as its receiver and completion as its
         * continuation. The coroutine is intercepted by its context's interceptor and resumed with
         * Unit through Dispatching. If starting throws, receiver is resumed with the failure
         * before the exception is rethrown.
         */
        @JvmStatic
        fun startCancellable(
            block: suspend BaseCoroutine.() -> Any?,
            completion: BaseCoroutine,
            receiver: BaseCoroutine,
        ) {
            try {
                Dispatching.resumeCancellable(
                    block.createCoroutineUnintercepted(receiver, completion).intercepted(),
                    Unit,
                )
            } catch (e: Throwable) {
                receiver.resumeWith(Result.failure(e))
                throw e
            }
        }

        /**
         * Valid element indexes run from 0 to size - 1. Index 5 in a list of 5 fails with
         * IndexOutOfBoundsException. A negative size is reported as an argument error only when
         * the index is non-negative.
         */
        @JvmStatic
        fun checkElementIndex(index: Int, size: Int) {
            if (index >= 0 && index < size) {
                return
            }
            val message =
                if (index >= 0) {
                    if (size < 0) {
                        throw IllegalArgumentException("negative size: $size")
                    }
                    Helpers.lenientFormat("%s (%s) must be less than size (%s)", "index", index, size)
                } else {
                    Helpers.lenientFormat("%s (%s) must not be negative", "index", index)
                }
            throw IndexOutOfBoundsException(message)
        }

        /**
         * Rethrows the exception held by a failed Result made by createFailure. Any other value,
         * including null, passes silently.
         */
        @JvmStatic
        fun throwOnFailure(value: Any?) {
            if (value is Result<*>) value.getOrThrow()
        }

        /**
         * A position may equal size, as when inserting at the end: for size 3, positions 0 through
         * 3 pass.
         */
        @JvmStatic
        fun checkPositionIndex(index: Int, size: Int) {
            if (index < 0 || index > size) {
                throw IndexOutOfBoundsException(badPositionIndex("index", index, size))
            }
        }

        /**
         * Undoes wrapActionModeCallback. Any other callback, or null, is returned as it is.
         */
        @JvmStatic
        fun unwrapActionModeCallback(callback: ActionMode.Callback?): ActionMode.Callback? {
            return if (callback is SelectionCallbackWrapper) callback.wrappedCallback else callback
        }

        /**
         * Checks a half-open range. The message names the first bad part: a start outside 0..size,
         * then an end outside 0..size, and only then an end below start.
         */
        @JvmStatic
        fun checkPositionIndexes(start: Int, end: Int, size: Int) {
            if (start < 0 || end < start || end > size) {
                throw IndexOutOfBoundsException(
                    if (start >= 0 && start <= size) {
                        if (end >= 0 && end <= size) {
                            Helpers.lenientFormat("end index (%s) must not be less than start index (%s)", end, start)
                        } else {
                            badPositionIndex("end index", end, size)
                        }
                    } else {
                        badPositionIndex("start index", start, size)
                    }
                )
            }
        }

        /**
         * Returns the result of check, logging message when it is false. ClassNotFoundException
         * and NoSuchMethodException count as false with a log line, and any other exception
         * reaches the caller.
         */
        @JvmStatic
        fun guardReflection(message: String?, check: () -> Boolean): Boolean {
            try {
                val result = check()
                if (!result && message != null) {
                    Log.e("ReflectionGuard", message)
                }
                return result
            } catch (e: ClassNotFoundException) {
                Log.e("ReflectionGuard", "ClassNotFound: " + (message ?: ""))
            } catch (e: NoSuchMethodException) {
                Log.e("ReflectionGuard", "NoSuchMethod: " + (message ?: ""))
            }
            return false
        }

        /**
         * Overflow is possible only when a and b share a sign and the result's sign differs, which
         * the xor tests detect. Long.MAX_VALUE + 1 throws ArithmeticException.
         */
        @JvmStatic
        fun checkedAdd(a: Long, b: Long): Long {
            val result = a + b
            if (!(((a xor b) < 0L) or ((a xor result) >= 0L))) {
                throw ArithmeticException("overflow: checkedAdd($a, $b)")
            }
            return result
        }

        /**
         * Wraps the callback only on API 27 and below, and never wraps null or an existing
         * wrapper, so repeated calls leave a single wrapper.
         */
        @JvmStatic
        fun wrapActionModeCallback(
            wrapped: ActionMode.Callback?,
            textView: TextView,
        ): ActionMode.Callback? {
            if (Build.VERSION.SDK_INT <= 27 && wrapped !is SelectionCallbackWrapper && wrapped != null) {
                return SelectionCallbackWrapper(wrapped, textView)
            }
            return wrapped
        }

        /**
         * Turns a microphone coordinate into a list of x, y and z as doubles.
         */
        @JvmStatic
        fun coordinateToList(coordinate: MicrophoneInfo.Coordinate3F): ArrayList<Double> {
            return arrayListOf(coordinate.x.toDouble(), coordinate.y.toDouble(), coordinate.z.toDouble())
        }

        /**
         * Writes 1 followed by the value, or just 0 for null, in the layout readNullable expects,
         * with flags 0.
         */
        @JvmStatic
        fun writeNullable(parcel: Parcel, value: Parcelable?) {
            if (value != null) {
                parcel.writeInt(1)
                value.writeToParcel(parcel, 0)
                return
            }
            parcel.writeInt(0)
        }

        /**
         * Checks only the upper bound, so toIndex equal to size passes.
         */
        @JvmStatic
        fun checkRangeEnd(toIndex: Int, size: Int) {
            if (toIndex > size) {
                throw IndexOutOfBoundsException("toIndex ($toIndex) is greater than size ($size).")
            }
        }

        /**
         * Same layout as writeNullable, but passes flags on to writeToParcel.
         */
        @JvmStatic
        fun writeNullableWithFlags(parcel: Parcel, value: Parcelable?, flags: Int) {
            if (value != null) {
                parcel.writeInt(1)
                value.writeToParcel(parcel, flags)
                return
            }
            parcel.writeInt(0)
        }

        // Copies through a ".part" file so that the target only appears once the copy is complete.
        @JvmStatic
        fun copyToFile(resolver: ContentResolver, uri: Uri, target: File, maxBytes: Long) {
            // The temporary file sits next to target, so the rename stays within one folder.
            val partial = File(target.path + ".part")
            try {
                // A null stream from the resolver throws IllegalStateException with a fixed
                // message.
                val input = resolver.openInputStream(uri)
                    ?: throw IllegalStateException("\u65e0\u6cd5\u8bfb\u53d6\u6240\u9009\u6587\u4ef6")
                input.use { source ->
                    FileOutputStream(partial).use { output ->
                        val buffer = ByteArray(65536)
                        var total = 0L
                        while (true) {
                            val read = source.read(buffer)
                            if (read < 0) {
                                break
                            }
                            // The limit is checked after counting each chunk but before writing
                            // it, so the chunk that crosses the limit is never written. The
                            // message gives the limit in whole MiB, so 10485760 bytes shows as 10.
                            total += read.toLong()
                            require(total <= maxBytes) {
                                "\u6587\u4ef6\u8d85\u8fc7 " + maxBytes / 1048576 + " MiB \u5927\u5c0f\u9650\u5236"
                            }
                            output.write(buffer, 0, read)
                        }
                        // Flushes the data to storage before the rename makes it visible under the
                        // target name.
                        output.fd.sync()
                    }
                }
                check(partial.renameTo(target)) { "\u4fdd\u5b58\u4e34\u65f6\u6587\u4ef6\u5931\u8d25" }
            } finally {
                // After a successful rename the .part file is gone and this does nothing. After
                // any failure it removes the partial copy.
                partial.delete()
            }
        }

        /**
         * Wraps an exception as a value that throwOnFailure and loadCards recognise as a failure.
         */
        @JvmStatic
        fun createFailure(exception: Throwable): Result<Nothing> {
            return Result.failure(exception)
        }

        /**
         * Below API 28, tracks key events for a view so that a captured key can be resolved. The
         * tracker is kept in a view tag and created on first use. Each event object is processed
         * once; a repeat of the same object returns false.
         */
        @JvmStatic
        fun onUnhandledKeyEvent(view: View, event: KeyEvent): Boolean {
            if (Build.VERSION.SDK_INT < 28) {
                var tracker = view.getTag(2131296480) as ViewKeyTracker?
                var reference: WeakReference<*>? = null
                if (tracker == null) {
                    tracker = ViewKeyTracker()
                    tracker.viewsWithListeners = null
                    tracker.capturedKeys = null
                    tracker.lastEvent = null
                    view.setTag(2131296480, tracker)
                }
                val lastEvent = tracker.lastEvent
                if (lastEvent == null || lastEvent.get() !== event) {
                    tracker.lastEvent = WeakReference(event)
                    if (tracker.capturedKeys == null) {
                        tracker.capturedKeys = SparseArray()
                    }
                    val capturedKeys = tracker.capturedKeys!!
                    // An up event removes the key's captured entry and so ends the capture; other
                    // events only look the entry up.
                    if (event.action == KeyEvent.ACTION_UP) {
                        val index = capturedKeys.indexOfKey(event.keyCode)
                        if (index >= 0) {
                            reference = capturedKeys.valueAt(index) as WeakReference<*>?
                            capturedKeys.removeAt(index)
                        }
                    }
                    if (reference == null) {
                        reference = capturedKeys.get(event.keyCode) as WeakReference<*>?
                    }
                    // When an entry exists for the key code but its view is gone or detached, the
                    // event still counts as handled.
                    if (reference != null) {
                        val target = reference.get() as View?
                        if (target != null && target.isAttachedToWindow) {
                            val listeners = target.getTag(2131296481) as ArrayList<*>?
                            if (listeners != null) {
                                val last = listeners.size - 1
                                if (last >= 0) {
                                    throw Failures.listenerFailure(last, listeners)
                                }
                            }
                        }
                        return true
                    }
                }
            }
            return false
        }

        /**
         * Below API 28, replays the framework's key dispatch so that unhandled-key listeners get a
         * turn. On API 28 and above it defers to the dispatcher, and a null dispatcher gives
         * false. Activities go through the action-bar menu key, the window, the decor view's
         * unhandled-key listeners, and finally KeyEvent.dispatch, in that order. Dialogs consult
         * their own key listener first and then follow the same steps.
         */
        @JvmStatic
        fun dispatchKeyEventCompat(
            keyEventDispatcher: KeyEventDispatcher.Component?,
            redirectTarget: View?,
            callback: Window.Callback?,
            event: KeyEvent,
        ): Boolean {
            var handled = false
            if (keyEventDispatcher != null) {
                if (Build.VERSION.SDK_INT >= 28) {
                    return keyEventDispatcher.superDispatchKeyEvent(event)
                }

                if (callback is Activity) {
                    callback.onUserInteraction()
                    val window = callback.window

                    if (window.hasFeature(Window.FEATURE_ACTION_BAR)) {
                        val actionBar = callback.actionBar
                        if (event.keyCode == KeyEvent.KEYCODE_MENU && actionBar != null) {
                            // The lookup uses the first action bar's class and is cached in the
                            // shared statics, so later action bars reuse that result.
                            if (!menuKeyMethodLookedUp) {
                                try {
                                    onMenuKeyEventMethod =
                                        actionBar.javaClass.getMethod(
                                            "onMenuKeyEvent",
                                            KeyEvent::class.java
                                        )
                                } catch (e: NoSuchMethodException) {
                                }
                                menuKeyMethodLookedUp = true
                            }
                            val method = onMenuKeyEventMethod
                            if (method != null) {
                                // Reflection failures are swallowed and leave handled false, so
                                // the event continues down the normal path.
                                try {
                                    val dispatched = method.invoke(actionBar, event)
                                    if (dispatched != null) {
                                        handled = dispatched as Boolean
                                    }
                                } catch (e: IllegalAccessException) {
                                } catch (e: InvocationTargetException) {
                                }
                            }
                            if (handled) {
                                return true
                            }
                        }
                    }
                    if (window.superDispatchKeyEvent(event)) {
                        return true
                    }

                    val decor = window.decorView
                    if (ViewUtils.dispatchUnhandledKeyEvent(decor, event)) {
                        return true
                    }

                    return event.dispatch(callback, decor?.keyDispatcherState, callback)
                }

                if (callback is Dialog) {
                    if (!dialogListenerLookedUp) {
                        try {
                            // mOnKeyListener is private in Dialog, so it is read reflectively. If
                            // the field is absent, the listener step is skipped.
                            val field = Dialog::class.java.getDeclaredField("mOnKeyListener")
                            dialogKeyListenerField = field
                            field.isAccessible = true
                        } catch (e: NoSuchFieldException) {
                        }
                        dialogListenerLookedUp = true
                    }

                    val listenerField = dialogKeyListenerField
                    var listener: DialogInterface.OnKeyListener? = null
                    if (listenerField != null) {
                        try {
                            listener = listenerField.get(callback) as DialogInterface.OnKeyListener?
                        } catch (e: IllegalAccessException) {
                        }
                    }

                    if (listener != null && listener.onKey(callback, event.keyCode, event)) {
                        return true
                    }

                    val dialogWindow = callback.window!!
                    if (dialogWindow.superDispatchKeyEvent(event)) {
                        return true
                    }

                    val decor = dialogWindow.decorView
                    if (ViewUtils.dispatchUnhandledKeyEvent(decor, event)) {
                        return true
                    }

                    return event.dispatch(callback, decor?.keyDispatcherState, callback)
                }

                // Reached only for callbacks that are neither Activity nor Dialog.
                // redirectTarget's unhandled-key listeners get the event first, and the
                // dispatcher's own superDispatchKeyEvent is the fallback.
                if (redirectTarget != null && ViewUtils.dispatchUnhandledKeyEvent(redirectTarget, event) ||
                    keyEventDispatcher.superDispatchKeyEvent(event)
                ) {
                    return true
                }
            }
            return false
        }

        /**
         * Divides with the given rounding. Kotlin division truncates toward zero, so div is moved
         * by signum when the mode calls for it. Division by zero throws ArithmeticException.
         */
        @JvmStatic
        fun divide(p: Long, q: Long, mode: RoundingMode): Long {
            val div = p / q
            val rem = p - q * div
            if (rem == 0L) {
                return div
            }
            // +1 when p and q have the same sign, -1 otherwise.
            val signum = ((p xor q) shr 63).toInt() or 1
            val increment =
                when (mode) {
                    // The remainder is non-zero at this point, so UNNECESSARY throws whenever it
                    // is reached.
                    RoundingMode.UNNECESSARY -> {
                        if (rem != 0L) {
                            throw ArithmeticException("mode was UNNECESSARY, but rounding was necessary")
                        }
                        false
                    }
                    RoundingMode.DOWN -> false
                    // FLOOR moves away from zero only for a negative quotient: -7 / 2 truncates to
                    // -3, signum is -1, and the result is -4.
                    RoundingMode.FLOOR -> signum < 0
                    RoundingMode.UP -> true
                    RoundingMode.CEILING -> signum > 0
                    // Compares the remainder with half the divisor without overflow: absRem - (|q|
                    // - absRem) is zero exactly at a tie. For 7 / 2 with HALF_EVEN, div is 3 and
                    // rem 1 is a tie, so the odd 3 rounds up to 4.
                    RoundingMode.HALF_DOWN, RoundingMode.HALF_UP, RoundingMode.HALF_EVEN -> {
                        val absRem = abs(rem)
                        val cmpRemToHalfDivisor = absRem - (abs(q) - absRem)
                        if (cmpRemToHalfDivisor == 0L) {
                            mode == RoundingMode.HALF_UP || (mode == RoundingMode.HALF_EVEN && (1L and div) != 0L)
                        } else {
                            cmpRemToHalfDivisor > 0L
                        }
                    }
                    else -> throw AssertionError()
                }
            return if (increment) div + signum else div
        }
    }
}
