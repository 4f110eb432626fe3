/*
 * Holds a photo's state and carries it across Android Parcels: flags, decode parameters, bitmaps,
 * raw bytes, landscape info and an optional source PhotoData. An instance can be built from a
 * landscape with a source Uri or a source photo, by copying, or by reading a Parcel. Each of these
 * constructors ends in validate, which throws on inconsistent data only under
 * DebugFlags.validationEnabled. writeToParcel and the Parcel constructor must use the same field
 * order, and neither carries bitmaps, image bytes, the thumbnail or the flagged field. copyFrom
 * merges another instance, keeping this one's values where the source has zero or null.
 */
package photo

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import app.debug.DebugFlags
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import java.util.Locale

class PhotoData() : Parcelable {
    private var interactive: Boolean
    private var enabled: Boolean
    private var valid: Boolean
    private var locked: Boolean
    /**
     * String form of the source Uri. getSourceUri parses it when sourceUri is null.
     */
    private var sourceUriString: String?
    private var placeholder: Boolean
    @JvmField
    var sampleSize: Int
    @JvmField
    var orientation: Int
    @JvmField
    var quality: Int
    @JvmField
    @Transient
    var photoBitmap: Bitmap?
    @JvmField
    @Transient
    var maskBitmap: Bitmap?
    private var imageBytes: ByteArray?
    @JvmField
    var landscapeInfo: LandscapeInfo?
    @Transient
    private var thumbnailBitmap: Bitmap?
    private var sourceUri: Uri?
    private var flagged: Boolean
    @JvmField
    var starred: Boolean
    /**
     * Parcelled inside a Bundle under "sourceLandscape", so nested source photos recurse through
     * CREATOR.
     */
    @JvmField
    var sourcePhoto: PhotoData?
    private var cropped: Boolean

    /**
     * Runs before every secondary constructor body, so a new instance starts enabled, valid and
     * interactive, with everything else empty.
     */
    init {
        this.locked = false
        this.sourceUriString = null
        this.placeholder = false
        this.sampleSize = 0
        this.orientation = 0
        this.quality = 0
        this.photoBitmap = null
        this.maskBitmap = null
        this.imageBytes = null
        this.landscapeInfo = null
        this.thumbnailBitmap = null
        this.sourceUri = null
        this.flagged = false
        this.starred = false
        this.sourcePhoto = null
        this.cropped = false
        this.enabled = true
        this.valid = true
        this.interactive = true
    }

    /**
     * With validation on, this throws only for a null landscape, because a non-null Uri counts as
     * a source.
     */
    constructor(landscape: LandscapeInfo?, sourcePhotoUri: Uri?) : this() {
        this.landscapeInfo = landscape
        this.sourceUri = sourcePhotoUri
        validate()
    }

    /**
     * With a null sourcePhoto and no Uri there is no source. Validation then requires the
     * landscape to have a local path.
     */
    constructor(landscape: LandscapeInfo?, sourcePhoto: PhotoData?) : this() {
        this.landscapeInfo = landscape
        this.sourcePhoto = sourcePhoto
        validate()
    }

    /**
     * Shallow copy: bitmaps, bytes, landscape info and source photo are shared, so recycling a
     * bitmap through one instance leaves it recycled in the other. enabled and valid keep their
     * default true, and cropped stays false.
     */
    constructor(src: PhotoData?) : this() {
        require(src != null) { "Can't call copy constructor on null reference!" }
        this.locked = src.locked
        this.sourceUriString = src.sourceUriString
        this.placeholder = src.placeholder
        this.sampleSize = src.sampleSize
        this.orientation = src.orientation
        this.quality = src.quality
        this.photoBitmap = src.photoBitmap
        this.maskBitmap = src.maskBitmap
        this.imageBytes = src.imageBytes
        this.landscapeInfo = src.landscapeInfo
        this.thumbnailBitmap = src.thumbnailBitmap
        this.sourceUri = src.sourceUri
        this.flagged = src.flagged
        this.interactive = src.interactive
        this.starred = src.starred
        this.sourcePhoto = src.sourcePhoto
        validate()
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, and any mismatch misreads every
     * later field.
     */
    constructor(source: Parcel) : this() {
        // Booleans were written as 1 or 0, and any other int reads as false.
        locked = if (source.readInt() == 1) true else false
        enabled = if (source.readInt() == 1) true else false
        this.valid = if (source.readInt() == 1) true else false
        this.interactive = if (source.readInt() == 1) true else false
        sampleSize = source.readInt()
        orientation = source.readInt()
        quality = source.readInt()
        placeholder = source.readInt() == 1
        sourceUriString = source.readString()
        val localPath = source.readString()
        val manifestString = source.readString()
        if (manifestString != null) {
            val base: String? = sourceUriString
            val landscapeId: String? = if (localPath != null) "file://" + localPath else base ?: "#temp"
            val landscape = LandscapeInfo(checkNotNull(landscapeId))
            val manifest = LandscapeManifest()
            manifest.deserialize(manifestString)
            landscape.setManifest(manifest)
            // The local path is set only when no source Uri string was read.
            if (sourceUriString == null) {
                landscape.setLocalPath(localPath)
            }
            landscapeInfo = landscape
        }
        this.sourceUri = source.readParcelable<Uri>(PhotoData::class.java.getClassLoader())
        this.cropped = source.readInt() == 1
        starred = 1 == source.readInt()
        // An empty bundle leaves sourcePhoto null.
        val bundle = source.readBundle(PhotoData::class.java.getClassLoader())
        if (bundle != null && bundle.containsKey("sourceLandscape")) {
            sourcePhoto = bundle.getParcelable<PhotoData>("sourceLandscape")
        }
        validate()
    }

    /**
     * When DebugFlags.validationEnabled is set, this throws if landscapeInfo is null. It also
     * throws if the photo is not a placeholder, has no source and its landscape has no local path.
     * For example, a placeholder with a landscape but no path passes.
     */
    private fun validate() {
        if (DebugFlags.validationEnabled) {
            // Same test as hasSource.
            val isNew = !(sourceUri == null && sourcePhoto == null)
            val hasInfo = landscapeInfo != null
            if (!hasInfo || (!placeholder && !isNew && landscapeInfo?.getLocalPath() == null)) {
                val localPath = landscapeInfo?.getLocalPath()
                val msg = String.format("isNew=%b, hasLandscapeInfo=%b, localPath=%s", isNew, hasInfo, localPath)
                throw RuntimeException("PhotoData instance is invalid: " + msg)
            }
        }
    }

    /**
     * Zero numbers, and null landscape info, bitmaps or sourceUri in src, keep this instance's
     * values. The flags, placeholder, sourceUriString, imageBytes and sourcePhoto are overwritten
     * even with null. cropped, starred and flagged are left alone. For example, src.sampleSize 0
     * keeps a current 4.
     */
    fun copyFrom(src: PhotoData) {
        this.locked = src.locked
        this.enabled = src.enabled
        this.valid = src.valid
        this.interactive = src.interactive
        if (src.sampleSize != 0) {
            sampleSize = src.sampleSize
        }
        if (src.quality != 0) {
            quality = src.quality
        }
        if (src.orientation != 0) {
            orientation = src.orientation
        }
        this.placeholder = src.placeholder
        this.sourceUriString = src.sourceUriString
        if (src.landscapeInfo != null) {
            landscapeInfo = src.landscapeInfo
        }
        if (src.maskBitmap != null) {
            maskBitmap = src.maskBitmap
        }
        this.imageBytes = src.imageBytes
        if (src.photoBitmap != null) {
            photoBitmap = src.photoBitmap
        }
        if (src.thumbnailBitmap != null) {
            thumbnailBitmap = src.thumbnailBitmap
        }
        if (src.sourceUri != null) {
            sourceUri = src.sourceUri
        }
        sourcePhoto = src.sourcePhoto
        validate()
    }

    fun parseSourceUri(): Uri? {
        val uriString = sourceUriString
        return if (uriString == null) null else Uri.parse(uriString)
    }

    fun hasSource(): Boolean {
        return sourceUri != null || sourcePhoto != null
    }

    /**
     * The source photo's landscape id wins, then this photo's own, otherwise null.
     */
    fun getLandscapeId(): String? {
        val landscapeInfo = sourcePhoto?.landscapeInfo
        val lid = landscapeInfo?.getId()
        return lid ?: this.landscapeInfo?.getId()
    }

    override fun describeContents(): Int {
        return 0
    }

    fun getImageBytes(): ByteArray? {
        return imageBytes
    }

    /**
     * An explicit sourceUri wins. Otherwise the stored string is parsed, so a value from
     * setSourceUri appears here.
     */
    fun getSourceUri(): Uri? {
        return sourceUri ?: parseSourceUri()
    }

    fun isValid(): Boolean {
        return valid
    }

    fun isPlaceholder(): Boolean {
        return placeholder
    }

    fun isLocked(): Boolean {
        return locked
    }

    fun isCropped(): Boolean {
        return cropped
    }

    fun isEnabled(): Boolean {
        return enabled
    }

    fun isInteractive(): Boolean {
        return interactive
    }

    /**
     * True only when both bitmaps are missing or recycled, so one live bitmap makes it false.
     */
    fun isRecycled(): Boolean {
        val phBitmap = photoBitmap
        if (phBitmap == null || phBitmap.isRecycled()) {
            val maskBitmap = maskBitmap
            if (maskBitmap == null || maskBitmap.isRecycled()) {
                return true
            }
        }
        return false
    }

    /**
     * Also recurses down the chain of source photos.
     */
    fun recycleAll() {
        recycleMask()
        recyclePhoto()
        sourcePhoto?.recycleAll()
    }

    fun recyclePhoto() {
        photoBitmap?.recycle()
        // Nulling after recycle lets isRecycled and later null checks see the bitmap as gone.
        photoBitmap = null
    }

    fun recycleMask() {
        maskBitmap?.recycle()
        maskBitmap = null
    }

    fun setValid(valid: Boolean) {
        this.valid = valid
    }

    fun setPlaceholder(placeholder: Boolean) {
        this.placeholder = placeholder
    }

    fun setSourceUri(documentUri: Uri) {
        // Stores only the string, so an existing non-null sourceUri still takes precedence in
        // getSourceUri.
        sourceUriString = documentUri.toString()
    }

    /**
     * wantSky comes from the default view's manifest and stays false when any link is null.
     * Locale.US keeps the output independent of the device locale.
     */
    override fun toString(): String {
        var wantSky = false
        val view = landscapeInfo?.getDefaultView()
        val manifest = view?.getManifest()
        if (manifest != null) {
            wantSky = manifest.getWantSky()
        }
        val locale = Locale.US
        val hasSource = hasSource()
        // %b prints photo as true or false for whether a bitmap is set, while mask prints the
        // bitmap object itself. isNew shows hasSource.
        return String.format(locale, "%s: [sourcePhotoUri=%s, orientation=%d, landscapeInfo=%s, sampleSize=%d, isNew=%b, wantSky=%b, photo=%b, mask=%s]", super.toString(), sourceUri, orientation, if (landscapeInfo != null) true else false, sampleSize, hasSource, wantSky, photoBitmap, maskBitmap)
    }

    fun setLocked(locked: Boolean) {
        this.locked = locked
    }

    fun setCropped(cropped: Boolean) {
        this.cropped = cropped
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun setInteractive(interactive: Boolean) {
        this.interactive = interactive
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Booleans are written as 1 or 0 ints, and the order must match the Parcel constructor.
        dest.writeInt(if (locked) 1 else 0)
        dest.writeInt(if (enabled) 1 else 0)
        dest.writeInt(if (valid) 1 else 0)
        dest.writeInt(if (interactive) 1 else 0)
        dest.writeInt(sampleSize)
        dest.writeInt(orientation)
        dest.writeInt(quality)
        dest.writeInt(if (placeholder) 1 else 0)
        dest.writeString(sourceUriString)
        dest.writeString(landscapeInfo?.getLocalPath())
        // Only the local path and serialized manifest of the landscape are written. The reader
        // rebuilds a LandscapeInfo from them, and with no manifest no landscape is restored.
        dest.writeString(landscapeInfo?.getManifest()?.serializeToString())
        dest.writeParcelable(sourceUri, 0)
        dest.writeInt(if (cropped) 1 else 0)
        dest.writeInt(if (starred) 1 else 0)
        // The bundle is written even when empty, so the reader always has one to read.
        val bundle = Bundle()
        val sourceLandscape = sourcePhoto
        if (sourceLandscape != null) {
            bundle.putParcelable("sourceLandscape", sourceLandscape)
        }
        dest.writeBundle(bundle)
    }

    fun setImageBytes(imageBytes: ByteArray?) {
        this.imageBytes = imageBytes
    }

    companion object CREATOR : Parcelable.Creator<PhotoData> {

        /**
         * Builds a placeholder whose source Uri string is the landscape id. It does not call
         * validate, though a placeholder with a landscape would pass it.
         */
        @JvmStatic
        fun fromLandscapeInfo(landscapeInfo: LandscapeInfo): PhotoData {
            val photoData = PhotoData()
            photoData.landscapeInfo = landscapeInfo
            photoData.setPlaceholder(true)
            photoData.setSourceUri(Uri.parse(landscapeInfo.getId()))
            return photoData
        }

        override fun createFromParcel(parcel: Parcel) = PhotoData(parcel)

        override fun newArray(size: Int): Array<PhotoData?> {
            return arrayOfNulls(size)
        }
    }
}
