/*
 * Holds the state and shared behaviour that each ad network adapter builds on. A subclass calls
 * initCommon with an AdInfoDetail and a mediator, which copies the app id, user agent, ad type,
 * region-based weight and test mode into fields. The subclass then drives preload, play and
 * destroy through the open hooks. Load and play progress lives in the public m-prefixed flags and
 * start times, which returnDuringLoading uses to give up on a stalled preload. Custom parameters
 * are filtered against the mediator's limits and sent with the finish, impression and click
 * reports on background threads.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Bundle
import java.util.Locale
import java.util.UUID

abstract class AdNetworkWorkerCommon {
    enum class MediaType {
        Unknown,
        Movie,
        Image
    }

    /**
     * Set only by initCommon when a non-null mediator is passed; it supplies the custom-parameter
     * limits and the timeout, and receives removeAdnwReadInfo calls.
     */
    private var mediator: BaseMediatorCommon? = null

    var mLoadStartTime: Long = 0

    var mPreloadStartTime: Long = 0

    var workerAdInfo: AdfurikunNativeAdInfo? = null

    var mUserAdId: String = ""

    val customParams: MutableMap<String, String> = mutableMapOf()

    var mIsLoading: Boolean = false

    var mIsPlaying: Boolean = false

    var mIsFailedPlaying: Boolean = false

    var mLookupId: String = ""

    var mImpressionLookupId: String = ""

    var mAdInfoDetail: AdInfoDetail? = null

    /**
     * Reads mSdkVersion, so it stays empty until a subclass assigns that field.
     */
    val adNetworkVersion: String
        get() = mSdkVersion

    var mIsTestMode: Boolean = false

    var mSdkVersion: String = ""

    var mOriginalAdNetworkName: String = ""

    /**
     * Weight for the device's region code, taken from AdInfoDetail.weight in initCommon; 0 when
     * there is no entry for the region.
     */
    var adNetworkWeight: Int = 0
        private set

    var adNetworkDeliveryWeightMode: DeliveryWeightMode? = null
        private set

    /**
     * Used until initCommon runs, which replaces it with the mediator's timeout or 3 again.
     */
    private var adnwTimeout: Int = 3
    private var adType: Int = 0
    private var priority: Int = 0
    private var unitId: String? = null
    private var adParams: Bundle? = null
    private var addCustomEventsBundle: Bundle? = null
    private var appId: String = ""
    private var alternate: String = ""
    private var userAgent: String = ""
    /**
     * Cleared by every base play() call; subclasses set it through setPlayable and read it through
     * isPlayable.
     */
    private var playable: Boolean = false

    abstract val adNetworkKey: String
    abstract val adNetworkName: String

    abstract fun initWorker()

    abstract fun isCheckParams(options: Bundle?): Boolean

    abstract fun isPrepared(): Boolean

    abstract fun isProvideTestMode(): Boolean

    fun createLookupId() {
        // Each call replaces the id with a fresh random UUID, and the earlier id is not kept.
        mLookupId = UUID.randomUUID().toString()
    }

    open fun destroy() {
        customParams.clear()
        // The bundle is cleared in place, so any other holder of the same Bundle also sees it
        // empty; later reports carry no custom parameters.
        addCustomEventsBundle?.clear()
        addCustomEventsBundle = null
        System.gc()
    }

    fun getAdMobAdChoicesPlacement(): Int {
        return try {
            // A per-network bundle under adnetwork_parameter and adNetworkKey wins, and its int is
            // returned as is (Bundle.getInt gives 0 when the key is absent). Otherwise the
            // adParams string maps top_left, top_right, bottom_right and bottom_left to 0 to 3.
            // Anything else, including a missing value or an exception, gives -1.
            val adNetworkParams = addCustomEventsBundle
                ?.getBundle("adnetwork_parameter")
                ?.getBundle(adNetworkKey)
            if (adNetworkParams != null) {
                adNetworkParams.getInt("adChoices_placement")
            } else {
                val placement = adParams?.getString("adChoices_placement")
                when (placement) {
                    "top_left" -> 0
                    "top_right" -> 1
                    "bottom_right" -> 2
                    "bottom_left" -> 3
                    else -> -1
                }
            }
        } catch (_: Exception) {
            -1
        }
    }

    /**
     * Rejects null, empty and whitespace-only input, and also the literal text "null".
     */
    fun isAdNetworkParamsValid(param: String?): Boolean =
        !param.isNullOrBlank() && param != "null"

    open fun play() {
        LogUtil.debug("adfurikun", "${buildLogPrefix()} : play")
        playable = false
    }

    open fun replay() {
        // Maintenance for subclasses.
    }

    // Clears the loading state once a preload has been running for a minute or more.
    open fun returnDuringLoading() {
        val startTime = mPreloadStartTime
        // Example: a preload at 1,000 ms checked at 61,000 ms gives 1,000 + 60,000 <= 61,000, so
        // the flag is cleared and the mediator drops this network's read info. A start time of 0
        // means preload never ran, and nothing changes.
        if (startTime > 0L && startTime + 60000 <= System.currentTimeMillis()) {
            mIsLoading = false
            mediator?.removeAdnwReadInfo(adNetworkKey)
        }
    }

    open fun preload() {
        // returnDuringLoading measures elapsed time from this timestamp.
        mPreloadStartTime = System.currentTimeMillis()
    }

    open fun setAddCustomEventsBundle(bundle: Bundle?) {
        LogUtil.debug("adfurikun", "setAddCustomEventsBundle")
        addCustomEventsBundle = bundle
    }

    fun setCustomParams(params: Map<String, String?>?) {
        // Previous parameters are always dropped first, so a null map leaves the set empty.
        customParams.clear()
        if (params == null) {
            return
        }

        var isAllParamsValid = true
        val baseInfo = mediator?.mGetInfo?.adInfo
        // These defaults apply only when the mediator or its adInfo is missing.
        var maxKeyLength = 50
        var maxValueLength = 100
        var maxKeyNum = 50
        baseInfo?.let {
            maxKeyLength = it.customMaxKeyLength
            maxValueLength = it.customMaxValueLength
            maxKeyNum = it.customMaxKeyNum
        }

        params.keys.forEach { key ->
            if (customParams.size >= maxKeyNum) {
                return@forEach
            }

            val value = params[key]
            if (key.isEmpty()) {
                return@forEach
            }
            // The key must match the allowed characters. A null or empty value is accepted and
            // stored as an empty string. A rejected pair is dropped and only triggers the single
            // log line after the loop.
            if (isValidParamText(key)
                && (value.isNullOrEmpty() || isValidParamText(value))
            ) {
                var keyString = key
                // Example: with maxKeyLength 50, a 60-character key keeps its first 50 characters.
                // Two long keys sharing that prefix land on the same entry, and the later one
                // wins.
                if (keyString.length > maxKeyLength) {
                    keyString = keyString.substring(0, maxKeyLength)
                }
                var valueString = value.orEmpty()
                if (value != null && valueString.length > maxValueLength) {
                    valueString = valueString.substring(0, maxValueLength)
                }
                customParams[keyString] = valueString
            } else {
                isAllParamsValid = false
            }
        }

        // isAllParamsValid turns false on any rejected pair, so the message is logged at most once
        // per call.
        if (!isAllParamsValid) {
            LogUtil.debug_i("adfurikun", "invalid params [a-zA-Z0-9_-]")
        }
    }

    open fun testLoad() {
        preload()
    }

    open fun testPlay() {
        play()
    }

    protected fun setPlayable(isPlayable: Boolean) {
        playable = isPlayable
    }

    protected fun isPlayable(): Boolean {
        return playable
    }

    open fun update(data: Bundle?) {
        // Maintenance for subclasses.
    }

    protected fun reportFinishedInBackground() {
        // Each report runs on its own new thread and reads the worker's fields when it runs, not
        // when this method is called.
        Thread { reportFinished(this) }.start()
    }

    protected fun reportImpressionInBackground() {
        Thread { reportImpression(this) }.start()
    }

    protected fun reportClickInBackground() {
        Thread { reportClick(this) }.start()
    }

    private fun reportFinished(worker: AdNetworkWorkerCommon) {
        ApiAccessUtil.recFinished(
            worker.appId,
            worker.alternate,
            worker.mUserAdId,
            worker.userAgent,
            worker.customParams
        )
    }

    private fun reportImpression(worker: AdNetworkWorkerCommon) {
        // Sends the same fields as the finish and click reports, plus an empty string in the fifth
        // position.
        ApiAccessUtil.recImpression(
            worker.appId,
            worker.alternate,
            worker.mUserAdId,
            worker.userAgent,
            "",
            worker.customParams
        )
    }

    private fun reportClick(worker: AdNetworkWorkerCommon) {
        ApiAccessUtil.recClick(
            worker.appId,
            worker.alternate,
            worker.mUserAdId,
            worker.userAgent,
            worker.customParams
        )
    }

    protected fun getAdType(): Int = adType

    protected fun setAdType(value: Int) {
        adType = value
    }

    protected fun getAdnwTimeout(): Int = adnwTimeout

    protected fun getAppId(): String = appId

    protected fun setAppId(value: String) {
        appId = value
    }

    protected fun getMediator(): BaseMediatorCommon? = mediator

    protected fun getUnitId(): String? = unitId

    protected fun setUnitId(value: String?) {
        unitId = value
    }

    protected fun getAddCustomEventsBundle(): Bundle? = addCustomEventsBundle

    protected fun getAdParams(): Bundle? = adParams

    protected fun getPriority(): Int = priority

    protected fun setPriority(value: Int) {
        priority = value
    }

    /**
     * The same type-code groupings drive the prefixes in buildLogPrefix.
     */
    protected fun isBanner(): Boolean =
        adType == 21 || adType == 0

    protected fun isInterstitial(): Boolean =
        adType == 14
            || adType == 23
            || adType == 9

    protected fun isNative(): Boolean =
        adType == 15 || adType == 24

    protected fun isRectangle(): Boolean =
        adType == 7
            || adType == 17
            || adType == 26

    protected fun isMovieReward(): Boolean = adType == 12

    protected fun setUserAgent(value: String) {
        userAgent = value
    }

    protected fun buildLogPrefix(): String {
        // Code 27 gets its own prefix though no category check covers it. Unlisted codes give
        // "Unknown" without an underscore, so type 99 with key X yields "UnknownX".
        val prefix = when (adType) {
            0,
            21 -> "Banner_"

            9,
            14,
            23 -> "Inter_"

            7,
            17,
            26 -> "Rectangle_"

            12 -> "MovieReward_"

            15,
            24 -> "Native_"

            27 -> "AppOpenAd_"

            else -> "Unknown"
        }

        return prefix + adNetworkKey
    }

    protected open fun isPackageNameValid(packageName: String?): Boolean {
        val info = AdfurikunSdk.getAppInfo()
        // A missing app info gives an empty name. A blank request is replaced by a fixed non-empty
        // placeholder, so a missing app info always fails the check. Both names are lowercased
        // with the default locale, so case differences pass.
        val manifestPackageName = info?.packageName?.lowercase(Locale.getDefault()) ?: ""
        val requestedPackageName = if (packageName.isNullOrBlank()) {
            "パッケージ名が未設定"
        } else {
            packageName.lowercase(Locale.getDefault())
        }

        if (manifestPackageName != requestedPackageName) {
            LogUtil.debug_severe(
                "It is different from the package name that is declared." +
                    "(correct package name is $requestedPackageName)"
            )
            LogUtil.debug_w("adfurikun", "*******************************************************")
            LogUtil.debug_w("adfurikun", "It is different from the package name that is declared.")
            LogUtil.debug_w("adfurikun", "Please AppID is sure not wrong.")
            LogUtil.debug_w(
                "adfurikun",
                "アプリのパッケージ名が申告されているものと違うようです。"
            )
            LogUtil.debug_w(
                "adfurikun",
                "広告枠IDが間違っていないか確認してください。"
            )
            LogUtil.debug_w("adfurikun", "アプリのパッケージ名: $manifestPackageName")
            LogUtil.debug_w("adfurikun", "申請中のパッケージ名: $requestedPackageName")
            LogUtil.debug_w("adfurikun", "*******************************************************")
            return false
        }

        return true
    }

    open fun pause() {
        // Maintenance for subclasses.
    }

    open fun resume() {
        // Maintenance for subclasses.
    }

    open fun notifyActivityDestroyed(activity: Activity?) {
        // Maintenance for subclasses.
    }

    open fun notifyActivityCreated(activity: Activity?) {
        // Maintenance for subclasses.
    }

    protected fun initCommon(
        adInfoDetail: AdInfoDetail?,
        mediator: BaseMediatorCommon? = null
    ) {
        // Mediator fields are copied only when a mediator is passed; otherwise values from an
        // earlier call stay.
        mediator?.let {
            appId = it.mAppId.orEmpty()
            alternate = it.mGetInfo?.adInfo?.alternate.orEmpty()
            userAgent = it.mUserAgent.orEmpty()
            adType = it.mAdType
            this.mediator = it
        }

        adInfoDetail?.let {
            adParams = it.convertParamToBundle()
            mUserAdId = it.userAdId
            adNetworkWeight = resolveAdNetworkWeight(it)
            adNetworkDeliveryWeightMode = resolveDeliveryWeightMode(it)
            // Test mode is on only for the exact string "1".
            mIsTestMode = "1" == it.testMode
            mAdInfoDetail = it
            AdfurikunEventTracker.setAdnetworkAdapterCreateTime(it.appId, it.userAdId)
            mOriginalAdNetworkName = Constants.convertAdNetworkName(it.adNetworkKey)
        }

        // Reads the stored mediator, so a call with a null mediator still takes the timeout from
        // one set earlier; the value is 3 when none was ever set.
        adnwTimeout = this.mediator?.mAdnwTimeout ?: 3
        // Custom parameters are reset here, so setCustomParams only takes effect when called after
        // initCommon.
        customParams.clear()
    }

    private fun isValidParamText(text: String?): Boolean {
        // The pattern allows the empty string, and null is treated as empty, so both pass.
        return Util.isValidText(text ?: "", "[a-zA-Z0-9_-]*")
    }

    private fun resolveDeliveryWeightMode(adInfoDetail: AdInfoDetail): DeliveryWeightMode? {
        val regionCode = Util.getCountryCodeFromRegion()
        val modeMap = adInfoDetail.deliveryWeightMode
        // Looks up the device's region code; returns null when adInfoDetail has no mode for it.
        return if (modeMap.containsKey(regionCode)) {
            modeMap[regionCode]
        } else {
            null
        }
    }

    private fun resolveAdNetworkWeight(adInfoDetail: AdInfoDetail): Int {
        val regionCode = Util.getCountryCodeFromRegion()
        // A missing weight map or a missing region entry gives 0.
        return adInfoDetail.weight?.get(regionCode) ?: 0
    }

    companion object {
        fun isEnable(adNetworkKey: String, libraryName: String): Boolean {
            // Both arguments must be non-empty. The network then counts as enabled only if the
            // class named libraryName can be loaded; otherwise an info line is logged and false is
            // returned.
            if (adNetworkKey.isNotEmpty() && libraryName.isNotEmpty()) {
                try {
                    Class.forName(libraryName)
                    return true
                } catch (_: ClassNotFoundException) {
                    LogUtil.detail_i("adfurikun", "$adNetworkKey: sdk not found.")
                }
            }

            return false
        }
    }
}
