/*
 * Hosts banner ads in a FrameLayout. load checks the configuration and adds a hidden AdContainer
 * that reports back through an internal listener. When a container finishes loading, it replaces
 * the one on screen, and the old one is removed ten seconds later. Window visibility and focus are
 * passed to every container as read-only state flows. pause and resume fix the active flag so that
 * focus changes cannot override it. onMeasure sizes the view from the banner size in dp.
 */
package jp.obvanex.sdk.android.v2.banner

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.allViews
import jp.obvanex.sdk.android.v2.R
import jp.obvanex.sdk.android.v2.banner.container.AdContainer
import jp.obvanex.sdk.android.v2.errorcode.ErrorCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import unnamed.AndroidVersionChecker
import unnamed.NetworkUtil

class MaioBannerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    var listener: MaioBannerListener? = null
    var zoneId: String? = null
    var size: MaioBannerSize? = null

    /**
     * The container currently shown. It changes only when a newer container reports onLoad, so
     * isReady follows the last successful load.
     */
    private var _adContainer: AdContainer? = null
    /**
     * Both flows are shared by every container this view creates. Visible follows window
     * visibility, and active follows window focus unless pause has pinned it.
     */
    private val _visible = MutableStateFlow(false)
    private val _active = MutableStateFlow(true)
    /**
     * While true, onWindowFocusChanged leaves active untouched, so a pause lasts until resume.
     */
    private var _fixedActive = false

    /**
     * Both destroy and the listener use this. The container stays attached for 10000 ms before it
     * is detached and destroyed.
     */
    private fun postRemove(adContainer: AdContainer) {
        // 10秒後にadContainerをremoveして破棄する
        this.postDelayed({
            removeView(adContainer)
            adContainer.destroy()
        }, 10000)
    }

    private val _bannerAdListener = object : BannerAdListener {
        override fun onClick(container: AdContainer) {
            CoroutineScope(Dispatchers.Main).launch {
                listener?.clicked(this@MaioBannerView)
            }
        }

        // A container that never loaded is discarded and reported as a load failure. A loaded one
        // stays in place and reports a show failure.
        override fun onFailed(container: AdContainer, error: BannerAdError) {
            CoroutineScope(Dispatchers.Main).launch {
                if (!container.isLoaded) {
                    postRemove(container)
                    listener?.failedToLoad(this@MaioBannerView, error.code)
                } else {
                    listener?.failedToShow(this@MaioBannerView, error.code)
                }
            }
        }

        override fun onFinish(container: AdContainer): Boolean {
            return post {}
        }

        override fun onImpression(container: AdContainer) {
            CoroutineScope(Dispatchers.Main).launch {
                listener?.impression(this@MaioBannerView)
            }
        }

        override fun onLeftApplication(container: AdContainer) {
            CoroutineScope(Dispatchers.Main).launch {
                listener?.leftApplication(this@MaioBannerView)
            }
        }

        // For example, if container B loads while A is shown, A is hidden, B is shown and becomes
        // current, and A is removed ten seconds later.
        override fun onLoad(container: AdContainer) {
            CoroutineScope(Dispatchers.Main).launch {
                val pre = _adContainer
                pre?.visibility = GONE
                container.visibility = VISIBLE

                _adContainer = container
                if (pre != null) {
                    postRemove(pre)
                }
                listener?.loaded(this@MaioBannerView)
            }
        }

        override fun onReward(container: AdContainer, reward: String): Boolean {
            return post {}
        }
    }

    @JvmOverloads
    constructor(
        context: Context,
        zoneId: String,
        size: MaioBannerSize? = null
    ) :
            this(context) {
        // init has already run with null attrs and left both fields null, so these assignments set
        // their only values.
        this.zoneId = zoneId
        this.size = size
    }

    init {
        // 未設定の値はXMLで指定したattrsから読み込む
        val typedArray = attrs?.let { a ->
            context.obtainStyledAttributes(
                a,
                R.styleable.MaioBannerView
            )
        }

        // A value that is already set is kept, and only a null value falls back to the XML
        // attribute.
        zoneId = zoneId ?: typedArray?.getString(R.styleable.MaioBannerView_zoneId)
        size = size
            ?: typedArray?.getString(R.styleable.MaioBannerView_size)?.let { MaioBannerSize.fromString(it) }

        typedArray?.recycle()
    }

    /**
     * With zoneId cleared, a later load fails with zoneNotFound. Every AdContainer found among the
     * descendant views is scheduled for removal.
     */
    fun destroy() {
        zoneId = null
        size = null
        listener = null
        _adContainer = null
        allViews.filterIsInstance<AdContainer>().forEach { postRemove(it) }
    }

    val isReady: Boolean
        get() = _adContainer?.isLoaded ?: false

    @JvmOverloads
    fun load(test: Boolean = false, bidData: String? = null) {
        // The checks run in order. The first one that fails reports its code and returns without
        // creating a container.
        if (zoneId == null) {
            listener?.failedToLoad(this, ErrorCode.zoneNotFound.value)
            return
        }

        if (size == null) {
            listener?.failedToLoad(this, ErrorCode.nullBannerSize.value)
            return
        }

        if (!AndroidVersionChecker.isAndroidVersionSupported()) {
            listener?.failedToLoad(this, ErrorCode.unsupportedOsVer.value)
            return
        }

        if (!NetworkUtil.isNetworkAvailable(context)) {
            listener?.failedToLoad(this, ErrorCode.noNetwork.value)
            return
        }


        val ads = AdContainer(
            context,
            BannerAdRequest(zoneId as String, size as MaioBannerSize, test, bidData),
            _visible.asStateFlow(),
            _active.asStateFlow(),
            _bannerAdListener
        )
        // The new container stays hidden until its onLoad. Repeated calls can leave several
        // pending containers attached.
        ads.visibility = GONE
        addView(ads)
    }

    override fun onMeasure(wMS: Int, hMS: Int) {
        val desiredWidth = size?.width
        val desiredHeight = size?.height
        if (desiredWidth == null || desiredHeight == null) {
            super.onMeasure(wMS, hMS)
            return
        }
        // For example, a width of 320 dp at density 2.0 under AT_MOST or UNSPECIFIED gives 640 px,
        // while EXACTLY keeps the parent's size. The AT_MOST bound is not applied.
        val scale = this.resources.displayMetrics.density
        val wMM = MeasureSpec.getMode(wMS)
        val hMM = MeasureSpec.getMode(hMS)
        val width: Int
        val height: Int

        width = if (wMM == MeasureSpec.AT_MOST || wMM == MeasureSpec.UNSPECIFIED) {
            Math.round(desiredWidth * scale)
        } else {
            MeasureSpec.getSize(wMS)
        }

        height = if (hMM == MeasureSpec.AT_MOST || hMM == MeasureSpec.UNSPECIFIED) {
            Math.round(desiredHeight * scale)
        } else {
            MeasureSpec.getSize(hMS)
        }

        setMeasuredDimension(width, height)
        // Children are measured with exact specs of the computed size, so the container fills the
        // banner area.
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        )
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (!_fixedActive) {
            _active.value = hasWindowFocus
        }
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        _visible.value = (visibility == VISIBLE)
    }

    /**
     * Pins active to false until resume, even if the window regains focus.
     */
    fun pause() {
        _fixedActive = true
        _active.value = false
    }

    /**
     * Unpins focus tracking and sets active to true, whatever the current window focus is.
     */
    fun resume() {
        _fixedActive = false
        _active.value = true
    }
}
