/*
 * Holds the shared state of one ad mediation session: a GetInfo that fetches delivery settings,
 * the worker and playable lists of ad network workers, and per-network lookup timing, with all
 * timed work run through one Handler. initSession must run first to create GetInfo and the
 * synchronized collections, and resume installs the listener that handles failed fetches.
 * refreshAdInfo starts a loop that re-fetches settings every 10 seconds; failed fetches are
 * retried with growing delays or answered from the cached AdInfo. The selector methods pick the
 * next worker and remove it from mPlayableList, while lookup, ready, fill and error events go to
 * AdfurikunEventTracker.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.os.Handler
import java.util.Collections
import java.util.HashMap
import java.util.LinkedList
import java.util.UUID

/**
 * Subclasses must call initSession before anything that touches mGetInfo, mWorkerList or
 * mPlayableList; until then those fields are null and most methods here quietly do nothing.
 */
internal abstract class BaseMediatorCommon {

    companion object {
        /**
         * Format pattern whose single %s takes the timeout in seconds, so "3" becomes "3sec
         * timeout".
         */
        internal const val LOAD_ERROR_MSG_ADNW_TIMEOUT = "%ssec timeout"
        const val LOAD_ERROR_EVENT_TYPE = "load_error"
    }

    // ******---****** リクエスト系 ******---******
    var mAppId: String? = null
    var mAdType = 0
    var mUserAgent: String? = null
    var mGetInfo: GetInfo? = null
    var mViewHolder: AdfurikunViewHolder? = null
    var mAdCustomEvent: Bundle? = null
    var mGetInfoRetryCount = 0
    var mIsGetInfoFailed = false
    var mIsFirstGetInfo = true
    var mIsFirstChangeMediator = true
    var mIsNotInitializedLoading = true
    var mIsLoading = false
    //流し込むモードの設定 (-1: 未設定)
    var mLoadMode = -1
    /**
     * Holds -1 until updateAdInfo copies the value from the first AdInfo it receives; after that,
     * later AdInfo values are ignored.
     */
    var mGenerateMissingCallback = -1
    /**
     * Same -1 rule as mGenerateMissingCallback: it is filled once from the first AdInfo and then
     * kept.
     */
    var mCheckAdView = -1
    /**
     * getinfoの最大リトライ回数
     */
    private var getInfoFailCount = 2
    /**
     * 広告ネットワーク毎のロード処理タイムアウト
     */
    var mAdnwTimeout = 3 // 3秒
    var mLoadTimeout = 0
    //ロードのタイムアウト(秒) タイムアウト機能停止は0
    var mLoadWithTimeout = 0f

    // ******---****** プロセス待ち/予約系 ******---******
    var mNoFilledCheckToEventTrack: Runnable? = null
    /**
     * Every delayed task here (settings refresh, retries, no-fill ticks) is posted to this
     * handler; while it is null, none of them is scheduled.
     */
    var mHandler: Handler? = null
    var mNoFilledEventInterval = 300 // 5分
    /**
     * Seconds counted toward the no-fill interval, growing by 3 on each 3000 ms tick while nothing
     * is playable.
     */
    var mNoFilledEventCheckTime = 0
    /**
     * Lets resume avoid posting a second no-fill tick loop when one is already scheduled; pause
     * and clearNoFilledCheck reset it.
     */
    var mIsNoFilledCheckToEventTrackRunning = false
    //テストモードのフラグ
    var mIsTestMode = false
    //バナーモードフラグ
    var mIsBannerType = false
    //ロード開始時刻
    var mLoadStartTime = 0
    //AutoLoad有効判定
    var mIsAutoLoadValid = true
    // 広告取得直近の成功、失敗の状態保持
    var mIsFillEventSent = false

    // ******---****** 広告ネットワーク関連 ******---******
    var mWorkerList: MutableList<AdNetworkWorkerCommon>? = null
    // 配信可能リスト
    var mPlayableList: MutableList<AdNetworkWorkerCommon>? = null
    //  広告ネットワーク毎の広告取得実行時間取得
    var mAdnwReadyInfoMap: MutableMap<String, AdNetworkReadyInfo>? = null
    /**
     * Each change is also reported to the event tracker under the current mAppId, so mAppId should
     * be set before the state changes.
     */
    var mLifeCycleState = LifeCycleState.INIT
        set(value) {
            field = value
            AdfurikunEventTracker.setLifecycleState(mAppId, value.name)
        }

    /**
     * Exposes the live synchronized list, not a copy, so callers see removals made by the
     * selectors.
     */
    val playableList: List<AdNetworkWorkerCommon>?
        get() = mPlayableList

    /**
     * Creates a new random session id for every call and saves it for the app id; a null appId
     * skips the save, and GetInfo then gets an empty app id.
     */
    protected fun initSession(appId: String?, adType: Int) {
        val sessionId = UUID.randomUUID().toString()
        this.mAppId = appId
        this.mAdType = adType
        appId?.also { FileUtil.saveSessionId(it, sessionId) }
        // With no current activity the user agent is never loaded; runOnUiThread runs the block at
        // once only when already on the UI thread and otherwise queues it, so GetInfo is given
        // whatever mUserAgent holds at this moment.
        AdfurikunSdk.currentActivity?.runOnUiThread { loadUserAgent() }
        mGetInfo = GetInfo(this.mAppId ?: "", mUserAgent, adType, sessionId)
        // Synchronized wrappers are used because workers and handler tasks reach these collections
        // from different threads; iterating over them still needs external locking.
        mWorkerList = Collections.synchronizedList(ArrayList<AdNetworkWorkerCommon>())
        mPlayableList = Collections.synchronizedList(LinkedList<AdNetworkWorkerCommon>())
        mAdnwReadyInfoMap = Collections.synchronizedMap(HashMap<String, AdNetworkReadyInfo>())
        mLifeCycleState = LifeCycleState.INIT
    }

    fun setViewHolder(viewHolder: AdfurikunViewHolder?) {
        this.mViewHolder = viewHolder
    }

    /**
     * Updates the existing holder in place, or creates one with these sizes when none has been
     * set.
     */
    fun setViewHolder(width: Int, height: Int) {
        mViewHolder?.apply {
            this.width = width
            this.height = height
        } ?: run {
            mViewHolder = AdfurikunViewHolder(width, height)
        }
    }

    fun setTrackingIdInfo(trackingIdMap: Map<String, String>?) {
        mGetInfo?.apply { setTrackingIdInfo(trackingIdMap) }
    }

    /**
     * Entry point of the periodic refresh loop: each posted task posts
     * refreshServerSettingsDelayed 10 seconds later, which calls back here. The loop ends at the
     * next pass after GetInfo is canceled, load mode becomes 2, or the state is DESTROY.
     */
    protected fun refreshAdInfo(cacheSettings: GetInfo.CacheExpirationSettings) {
        if (mGetInfo?.isGetInfoCanceled == true) {
            return
        }

        // 2: マニュアルモード
        if (2 == mLoadMode) {
            return
        }

        if (mLifeCycleState == LifeCycleState.DESTROY) {
            return
        }

        // Without a handler nothing is posted, so no refresh loop starts.
        mHandler?.apply {
            if (cacheSettings == GetInfo.CacheExpirationSettings.SERVER_SETTINGS) {
                post(serverSettingsRunnable)
            } else {
                post(sdkSettingsRunnable)
            }
        }
    }

    /**
     * isFirst marks a fresh response: it records the response time and may send app init; isNotify
     * is not read in this base version.
     */
    open fun updateAdInfo(adInfo: AdInfo?, isFirst: Boolean, isNotify: Boolean) {
        if (isFirst) {
            AdfurikunEventTracker.setResponseGetinfoTime(mAppId)
            sendEventAppInit()
        }

        adInfo?.also {
            // Only unset (-1) settings are taken from the server, so a value set before the first
            // response takes priority.
            if (mLoadMode == -1) {
                mLoadMode = it.loadMode
            }
            if (mGenerateMissingCallback == -1) {
                mGenerateMissingCallback = it.generateMissingCallback
            }
            if (mCheckAdView == -1) {
                mCheckAdView = it.checkAdView
            }
        }

        // Manual mode stops the no-fill ticks and drops any queued refresh task; a delayed refresh
        // already posted still reaches refreshAdInfo, which returns at once in mode 2.
        if (2 == mLoadMode) {
            clearNoFilledCheck()
            mHandler?.apply {
                removeCallbacks(serverSettingsRunnable)
                removeCallbacks(sdkSettingsRunnable)
            }
        }

        // Clearing the failure flag lets the periodic tasks fetch again; setting mIsFirstGetInfo
        // back to true makes sendEventAppInit send again on the next update with isFirst.
        mIsGetInfoFailed = false
        mIsFirstGetInfo = true
    }

    open fun failedAdInfo() {
    }

    /**
     * Becomes the GetInfo listener only in resume; getAdInfo(listener) and setGetInfoListener can
     * replace it.
     */
    private val infoListener = object : GetInfo.GetInfoListener {
        override fun updateFail(httpStatus: Int, responseBody: String?, error: Exception?) {
            LogUtil.detail_i("adfurikun", "配信情報がありません。$responseBody")

            // An HTTP 200 that still fails means the server answered without usable settings, so
            // no retry is scheduled and the subclass hook runs instead.
            if (HttpStatusCode.OK.value == httpStatus) {
                failedAdInfo()
            } else {
                // During a failover retry chain each further failure just schedules the next
                // forced update, without checking the cache again.
                if (retryingGetInfo) {
                    retryGetInfo()
                } else {
                    // Gives back the cached AdInfo once the retry budget is used up; a null result
                    // means a forced update has been scheduled instead.
                    postGetInfoRetry()?.also {
                        try {
                            // A positive getinfoFailCount in the cached config narrows the cached
                            // delivery list to the network named by loadingAdnetworkKey. When no
                            // detail matches, the list is kept as it is.
                            if (it.adInfoConfig.getinfoFailCount > 0) {
                                //失敗時に指定時間キャッシュから取得する設定
                                var configAdInfoDetail: AdInfoDetail? = null
                                // The cast assumes every element of adInfoDetailArray is an
                                // AdInfoDetail; any exception in this block is swallowed and the
                                // cache is still applied below.
                                for (obj in it.adInfoDetailArray) {
                                    val detail = obj as AdInfoDetail
                                    if (it.adInfoConfig.loadingAdnetworkKey ==
                                        detail.adNetworkKey
                                    ) {
                                        configAdInfoDetail = detail
                                        break
                                    }
                                }
                                configAdInfoDetail?.apply {
                                    it.adInfoDetailArray.clear()
                                    it.adInfoDetailArray.add(this)
                                }
                                // Marks how these settings were obtained, so later requests and
                                // events can tell failover cache use from plain cache use.
                                mGetInfo?.setMethodGetInfo("failover_cache")
                                // Only in load mode 1 does the failover go on retrying in the
                                // background while the narrowed cache is used.
                                if (1 ==
                                    it.adInfoConfig.loadMode
                                ) {
                                    // 時間を変更してリトライ
                                    retryingGetInfo = true
                                    retryGetInfo()
                                }
                            } else {
                                //失敗時にキャッシュ
                                mGetInfo?.setMethodGetInfo("cache")
                            }
                        } catch (e: Exception) {
                            //処理なし
                        }
                        // The cache is stored in GetInfo before updateAdInfo so that later
                        // getAdInfo calls return the same settings.
                        mGetInfo?.setAdInfo(it)
                        updateAdInfo(it, true, true)
                    } ?: run {
                        // Makes both periodic refresh tasks skip fetching until some update
                        // succeeds.
                        mIsGetInfoFailed = true
                    }
                }
            }
        }

        // A success ends any retry chain and resets the backoff, so the next failure starts again
        // from the shortest delay.
        override fun updateSuccess(adInfo: AdInfo?) {
            mGetInfoRetryCount = 0
            retryingGetInfo = false
            adInfo?.also { updateAdInfo(it, true, true) }
        }
    }

    /**
     * True while failover retries are running; updateFail reads it to skip the cache check.
     */
    private var retryingGetInfo = false

    private fun loadUserAgent() {
        mUserAgent = GlossomAdsDevice.getUserAgent(AdfurikunSdk.getAppContext())
    }

    private fun forceUpdateTask() {
        mGetInfo?.forceUpdate()
    }

    private fun scheduleServerRefresh() {
        refreshAdInfo(GetInfo.CacheExpirationSettings.SERVER_SETTINGS)
    }

    private fun refreshServerSettingsDelayed() {
        refreshAdInfo(GetInfo.CacheExpirationSettings.SERVER_SETTINGS)
    }

    /**
     * Reads settings under SDK cache rules once and then hands over to the server-settings loop. A
     * null AdInfo gives no update here.
     */
    private fun updateWithSdkSettingsTask() {
        if (!mIsGetInfoFailed && !needTaskStop()) {
            mGetInfo?.getAdInfo(GetInfo.CacheExpirationSettings.SDK_SETTINGS)?.also { updateAdInfo(it, true, true) }
        }
        // Posted even while paused or failed, so the loop keeps going and fetching resumes on its
        // own; it stops only in refreshAdInfo.
        mHandler?.postDelayed({ refreshServerSettingsDelayed() }, 10000)
    }

    /**
     * Unlike the SDK task, this one passes isFirst false, so it never sends app init or records a
     * response time, and it passes a null AdInfo through.
     */
    private fun updateWithServerSettingsTask() {
        if (!mIsGetInfoFailed && !needTaskStop()) {
            updateAdInfo(mGetInfo?.getAdInfo(GetInfo.CacheExpirationSettings.SERVER_SETTINGS), false, true)
        }
        mHandler?.postDelayed({ scheduleServerRefresh() }, 10000)
    }

    // 一定間隔で配信可能リストを確認し、nofill / fill イベントを送信する
    private fun trackNoFilledEvent() {
        // Runs only when the settings contain an AD_NOFILL event, whose interval (in seconds)
        // replaces the default. With an interval of 300 and an empty playable list, 100 ticks of 3
        // s reach 300 and send one no-fill.
        mGetInfo?.getAdInfo()?.adInfoEventMap?.get(AdInfoEvent.EventType.AD_NOFILL.key)?.also { event ->
            mNoFilledEventInterval = event.interval
            if (mWorkerList?.isNotEmpty() == true) {
                if (mPlayableList?.isEmpty() == true) {
                    // Each tick is 3000 ms, so 3 seconds are added per run.
                    mNoFilledEventCheckTime += 3
                    if (mNoFilledEventInterval <= mNoFilledEventCheckTime) {
                        val time = System.currentTimeMillis() / 1000L - mNoFilledEventCheckTime
                        mNoFilledEventCheckTime = 0
                        AdfurikunEventTracker.sendAdNoFill(this, time)
                    }
                    mIsFillEventSent = false
                } else if (mPlayableList?.isNotEmpty() == true && !mIsFillEventSent) {
                    mNoFilledEventCheckTime = 0
                    mIsFillEventSent = true
                    AdfurikunEventTracker.sendAdFill(this)
                }
            }
        }
        // Reposts itself every 3 seconds whether or not an event was configured; pause and
        // clearNoFilledCheck remove the pending tick.
        getNoFilledCheckToEventTrack()?.also { mHandler?.postDelayed(it, 3000L) }
    }

    /**
     * Creates the tick runnable lazily and reuses it, so removeCallbacks with this instance
     * cancels the pending tick.
     */
    fun getNoFilledCheckToEventTrack(): Runnable? {
        if (mNoFilledCheckToEventTrack == null) {
            mNoFilledCheckToEventTrack = Runnable { trackNoFilledEvent() }
        }
        return mNoFilledCheckToEventTrack
    }

    protected fun getCachedAdInfo(): AdInfo? {
        return mGetInfo?.getAdInfoCache()
    }

    private val forceUpdateRunnable = Runnable {
        forceUpdateTask()
    }

    protected val serverSettingsRunnable = Runnable {
        updateWithServerSettingsTask()
    }

    protected val sdkSettingsRunnable = Runnable {
        updateWithSdkSettingsTask()
    }

    /**
     * Retry budget: getinfoFailCount from the cached config, or 2 when that is missing or not
     * positive. With a budget of 2, the first three calls schedule forced updates, raising the
     * count to 1, 2 and 3; the fourth sees 3 > 2, resets the count and returns the cache.
     */
    fun postGetInfoRetry(): AdInfo? {
        var result: AdInfo? = null
        val cachedAdInfo = getCachedAdInfo()
        // キャッシュのretry設定を参照
        getInfoFailCount =
            if (cachedAdInfo?.adInfoConfig != null) {
                cachedAdInfo.adInfoConfig.getinfoFailCount
            } else {
                0
            }
        if (0 >= getInfoFailCount) {
            getInfoFailCount = 2
        }
        // Without a cache, retries go on indefinitely with the repeating delay pattern below.
        if (mGetInfoRetryCount > getInfoFailCount && null != cachedAdInfo) {
            mGetInfoRetryCount = 0

            //キャッシュから配信情報を更新
            result = cachedAdInfo

        } else {
            ++mGetInfoRetryCount
            // The delay grows quadratically over a five-step cycle: counts 1 to 5 wait 0, 30, 120,
            // 270 and 480 seconds, then count 6 wraps back to 0.
            val c = ((mGetInfoRetryCount - 1) % 5).toLong()
            val time = c * c * 30000
            mHandler?.postDelayed(forceUpdateRunnable, time)
        }
        return result
    }

    /**
     * Same backoff as postGetInfoRetry but with no cache check, used while a failover retry chain
     * is running.
     */
    fun retryGetInfo() {
        ++mGetInfoRetryCount
        val c = ((mGetInfoRetryCount - 1) % 5).toLong()
        val time = c * c * 30000
        mHandler?.postDelayed(forceUpdateRunnable, time)
    }

    /**
     * Does nothing when the runnable already exists, including after pause, which keeps it; resume
     * restarts the ticks in that case.
     */
    protected fun startNoFilledCheck() {
        if (null == mNoFilledCheckToEventTrack) {
            getNoFilledCheckToEventTrack()?.also {
                mNoFilledEventCheckTime = 0
                mIsNoFilledCheckToEventTrackRunning = true
                mHandler?.post(it)
            }
        }
    }

    /**
     * Nulling the runnable lets a later startNoFilledCheck begin a fresh loop with the counter at
     * zero.
     */
    protected fun clearNoFilledCheck() {
        mNoFilledCheckToEventTrack?.also {
            mNoFilledEventCheckTime = 0
            mIsNoFilledCheckToEventTrackRunning = false
            GlossomAdsHandlerUtils.removeCallbacks(
                mHandler,
                it
            )
            mNoFilledCheckToEventTrack = null
        }
    }

    /**
     * Replaces the current listener, so infoListener's retry handling stops until resume or
     * setGetInfoListener installs it again.
     */
    fun getAdInfo(listener: GetInfo.GetInfoListener?): AdInfo? {
        mGetInfo?.setGetInfoListener(listener)
        return mGetInfo?.getAdInfo(GetInfo.CacheExpirationSettings.SERVER_SETTINGS)
    }

    fun setGetInfoListener(listener: GetInfo.GetInfoListener?) {
        mGetInfo?.setGetInfoListener(listener)
    }

    /**
     * Takes the flag from the first playable worker and stores it; with an empty or null list the
     * last stored value is returned.
     */
    val isTestMode: Boolean
        get() {
            try {
                mPlayableList?.apply {
                    if (isNotEmpty()) {
                        mIsTestMode = get(0).mIsTestMode
                    }
                }
            } catch (e: Exception) {
                // なにもしない
            }
            return mIsTestMode
        }

    /**
     * Treats the first playable worker as banner when its network key starts with "1"; the result
     * is stored the same way as in isTestMode.
     */
    val isBannerMode: Boolean
        get() {
            try {
                mPlayableList?.apply {
                    if (isNotEmpty()) {
                        mIsBannerType = get(0).adNetworkKey.startsWith("1")
                    }
                }
            } catch (e: Exception) {
                // なにもしない
            }
            return mIsBannerType
        }

    /**
     * 配信のタイミングでユニークなuserAdIdを使わないといけない広告ネットワークがある場合、adNetworkKey_userAdIdの形式
     */
    internal fun convertMultipleAdNetworkKey(worker: AdNetworkWorkerCommon?): String {
        // A null worker yields an empty key. For key 9998 with user ad id "abc" the result is
        // "9998_abc", so each user ad id gets its own ready-info entry.
        val adNetworkKey = worker?.adNetworkKey ?: ""
        val userAdId = worker?.mUserAdId ?: ""
        return if ("9998" == adNetworkKey) {
            "${adNetworkKey}_$userAdId"
        } else {
            adNetworkKey
        }
    }

    /**
     * Periodic settings tasks skip fetching while paused or destroyed but keep rescheduling.
     */
    fun needTaskStop(): Boolean {
        return mLifeCycleState == LifeCycleState.PAUSE || mLifeCycleState == LifeCycleState.DESTROY
    }

    fun clearAdnwReadyInfoMap() {
        mAdnwReadyInfoMap?.clear()
    }

    /**
     * Blank or null keys are ignored instead of being removed.
     */
    fun removeAdnwReadInfo(adNetworkKey: String?) {
        if (!adNetworkKey.isNullOrBlank()) {
            mAdnwReadyInfoMap?.remove(adNetworkKey)
        }
    }

    /**
     * True while a lookup for this key is waiting for its ready event; false after destroy, when
     * the map is null.
     */
    fun isSendEventAdLookup(adNetworkKey: String): Boolean {
        return mAdnwReadyInfoMap?.containsKey(adNetworkKey) ?: false
    }

    /**
     * Returns false when already paused, so callers can tell whether the state changed. The tick
     * runnable is kept, which is why startNoFilledCheck will not restart it.
     */
    open fun pause(): Boolean {
        if (mLifeCycleState == LifeCycleState.PAUSE) {
            return false
        }

        mLifeCycleState = LifeCycleState.PAUSE
        mNoFilledCheckToEventTrack?.apply {
            mIsNoFilledCheckToEventTrackRunning = false
            GlossomAdsHandlerUtils.removeCallbacks(mHandler, this)
        }
        return true
    }

    /**
     * Returns false when already resumed. Reinstalling infoListener here undoes any listener set
     * through getAdInfo(listener).
     */
    open fun resume(): Boolean {
        if (mLifeCycleState == LifeCycleState.RESUME) {
            return false
        }

        mLifeCycleState = LifeCycleState.RESUME
        mGetInfo?.setGetInfoListener(infoListener)
        // 1: 順番モード
        if (1 == mLoadMode) {
            // Only load mode 1 runs no-fill ticks on resume, and only if no tick loop is marked
            // running.
            if (!mIsNoFilledCheckToEventTrackRunning) {
                getNoFilledCheckToEventTrack()?.also {
                    mIsNoFilledCheckToEventTrackRunning = true
                    mHandler?.post(it)
                }
            }
        }
        return true
    }

    /**
     * Any exception during teardown is swallowed, so later steps may be skipped.
     */
    open fun destroy() {
        try {
            // Setting DESTROY first makes any refresh task already running stop at its next
            // refreshAdInfo check.
            mLifeCycleState = LifeCycleState.DESTROY
            mHandler?.apply {
                removeCallbacks(serverSettingsRunnable)
                removeCallbacks(sdkSettingsRunnable)
            }

            mGetInfo?.destroy()
            mGetInfo = null

            mAdnwReadyInfoMap?.clear()
            mAdnwReadyInfoMap = null

            mHandler?.removeCallbacks(forceUpdateRunnable)
            mNoFilledCheckToEventTrack?.apply {
                mHandler?.removeCallbacks(this)
                mNoFilledCheckToEventTrack = null
            }

            mWorkerList?.apply {
                val iterator = iterator()
                val size = size
                // The range runs to size inclusive, but the hasNext check ends the loop once the
                // iterator is done, so each worker is destroyed at most once.
                for (i in 0..size) {
                    if (!iterator.hasNext()) {
                        break
                    }
                    iterator.next().destroy()
                }
                clear()
            }

            mPlayableList?.clear()
        } catch (e: Exception) {
            // なにもしない
        }
    }

    /**
     * Picks a worker when one list mixes waterfall and random delivery modes. With no AdInfo, or
     * with no worker in either mode, the result is null.
     */
    fun hybridPlayableWorker(targetPlayableList: List<AdNetworkWorkerCommon>? = mPlayableList): AdNetworkWorkerCommon? {
        var result: AdNetworkWorkerCommon? = null

        val workerList = mWorkerList
        if (null != targetPlayableList && targetPlayableList.isNotEmpty() && null != workerList) {
            try {

                // A single prepared worker still in mWorkerList is taken directly, with no mode
                // split.
                if (targetPlayableList.size == 1) {
                    val first = targetPlayableList.first()
                    if (first.isPrepared && -1 != workerList.indexOf(first)) {
                        mPlayableList?.apply { remove(first) }
                        return first
                    }
                }

                mGetInfo?.getAdInfo()?.also { adInfo ->
                    // [ Waterfall ] と [ Random ] が混在している場合の処理
                    val deliveryWaterfallList = mutableListOf<AdNetworkWorkerCommon>()
                    targetPlayableList.forEach { worker ->
                        if (worker.adNetworkDeliveryWeightMode == DeliveryWeightMode.WATERFALL) {
                            deliveryWaterfallList.add(worker)
                        }
                    }

                    val deliveryRandomList = mutableListOf<AdNetworkWorkerCommon>()
                    targetPlayableList.forEach { worker ->
                        if (worker.adNetworkDeliveryWeightMode == DeliveryWeightMode.RANDOM) {
                            deliveryRandomList.add(worker)
                        }
                    }

                    if (deliveryWaterfallList.isNotEmpty() || deliveryRandomList.isNotEmpty()) {
                        // Uses random when only random workers exist, waterfall when only
                        // waterfall workers exist, and the server's hybrid mode when both exist.
                        when (if (deliveryWaterfallList.isEmpty()) DeliveryWeightMode.RANDOM else
                            if (deliveryRandomList.isEmpty()) DeliveryWeightMode.WATERFALL else
                                adInfo.deliveryWeightModeForHybrid) {
                            DeliveryWeightMode.WATERFALL -> {
                                result = waterfallPlayableWorker(deliveryWaterfallList)
                            }
                            else -> {
                                result = randomPlayableWorker(deliveryRandomList)
                            }
                        }
                    }

                }
            } catch (e: Exception) {
                // なにもしない
            }
        }

        return result
    }

    /**
     * Weighted draw by adNetworkWeight among prepared workers that are still in mWorkerList. For
     * example, weights 3 and 1 give the first worker three chances in four, if the selector draws
     * in proportion to weight.
     */
    fun randomPlayableWorker(targetPlayableList: List<AdNetworkWorkerCommon>? = mPlayableList): AdNetworkWorkerCommon? {
        var result: AdNetworkWorkerCommon? = null
        val workerList = mWorkerList
        if (null != targetPlayableList && targetPlayableList.isNotEmpty() && null != workerList) {
            try {
                val selector = RandomWeightSelector()
                targetPlayableList.forEach {
                    if (it.isPrepared && -1 != workerList.indexOf(it)) {
                        selector.add(it.adNetworkKey, it.adNetworkWeight, it)
                    }
                }

                if (0 < selector.entityCount) {
                    val entity = selector.nextEntity()
                    val worker = (entity?.userdata as? AdNetworkWorkerCommon)
                    worker?.also {
                        // Removes the pick from mPlayableList, not from the list passed in, so the
                        // pick is consumed even when the caller passes a filtered list.
                        mPlayableList?.remove(it)
                        result = it
                    }
                }
            } catch (e: Exception) {
                // なにもしない
            }
        }

        return result
    }

    /**
     * Priority follows mWorkerList order, not the order of the list passed in, and readiness is
     * not checked. With mPlayableList null, nothing is returned.
     */
    open fun waterfallPlayableWorker(targetPlayableList: List<AdNetworkWorkerCommon>? = mPlayableList): AdNetworkWorkerCommon? {
        var result: AdNetworkWorkerCommon? = null
        mWorkerList?.also {
            try {
                for (worker in it) {
                    val index = targetPlayableList?.indexOf(worker) ?: -1
                    if (-1 != index) {
                        mPlayableList?.also { playable ->
                            playable.remove(worker)
                            result = worker
                        }
                        break
                    }
                }
            } catch (e: Exception) {
                // なにもしない
            }
        }
        return result
    }

    /**
     * The argument counts only within 0.1 to 60 seconds; anything else becomes 0, which turns the
     * load timeout off. A server loadFunctionTimeout in that range overrides it: argument 5 with
     * server 10 gives 10, argument 100 with server 0 gives 0.
     */
    fun setLoadWithTimeout(loadWithTimeout: Float = 0f) {
        // 有効範囲は0.1秒〜60秒
        this.mLoadWithTimeout =
            if (0.1f <= loadWithTimeout &&
                60f >= loadWithTimeout) {
                loadWithTimeout
            } else {
                0f
            }
        var loadTimeout = 0f
        mGetInfo?.apply {
            getAdInfo()?.apply { loadTimeout = adInfoConfig?.loadFunctionTimeout ?: 0f }
        }
        if (0.1f <= loadTimeout &&
            60f >= loadTimeout) {
            this.mLoadWithTimeout = loadTimeout
        }
    }

    /**
     * Sends app init at most once until updateAdInfo sets mIsFirstGetInfo to true again.
     */
    fun sendEventAppInit() {
        if (mIsFirstGetInfo) {
            AdfurikunEventTracker.sendAppInit(this)
            mIsFirstGetInfo = false
        }
    }

    fun sendEventAdLoad() {
        AdfurikunEventTracker.sendAdLoad(this)
    }

    /**
     * Reports a lookup only for a worker not already in the playable list, keyed by
     * convertMultipleAdNetworkKey.
     */
    fun sendEventAdLookup(worker: AdNetworkWorkerCommon?, playableList: List<AdNetworkWorkerCommon>?) {
        if (worker != null && playableList != null && !playableList.contains(worker)) {
            sendEventAdLookup(convertMultipleAdNetworkKey(worker), worker.adNetworkKey, false, worker.mLookupId)
        }
    }

    internal fun sendEventAdLookup(readyInfoKey: String, adNetworkKey: String, isLookup: Boolean, lookupId: String? = null) {
        // A repeat for a key still waiting, when it is not an explicit lookup, only raises
        // retryCount. Otherwise the entry is replaced with the current time and a lookup event is
        // sent.
        if (isSendEventAdLookup(readyInfoKey) && !isLookup) {
            mAdnwReadyInfoMap?.get(readyInfoKey)?.also {
                it.retryCount = it.retryCount + 1
            }
        } else {
            mAdnwReadyInfoMap?.put(readyInfoKey, AdNetworkReadyInfo(adNetworkKey, System.currentTimeMillis()))
            AdfurikunEventTracker.sendAdLookup(this, adNetworkKey, lookupId = lookupId)
        }
    }

    /**
     * Nothing is sent when no lookup is pending for the key. The ready event carries the retry
     * count and the entry's tryTime, and then the entry is removed, so each lookup yields at most
     * one ready event.
     */
    fun sendEventAdReady(readyInfoKey: String, adNetworkKey: String, lookupId: String? = null) {
        if (isSendEventAdLookup(readyInfoKey)) {
            mAdnwReadyInfoMap?.also { map ->
                map[readyInfoKey]?.also { info ->
                    info.readyTime = System.currentTimeMillis()
                    AdfurikunEventTracker.sendAdReady(
                        this, adNetworkKey, info.retryCount, info.tryTime, lookupId = lookupId
                    )
                    map.remove(readyInfoKey)
                }
            }
        }
    }

    fun sendExpired(adNetworkKey: String?, lookupId: String? = null) {
        AdfurikunEventTracker.sendVideoError(this, adNetworkKey, EventErrorInfo("expired"), lookupId = lookupId)
    }

    fun sendNetworkError() {
        AdfurikunEventTracker.sendVideoError(this, null, EventErrorInfo("network_error"))
    }

    fun sendQueueEmpty() {
        AdfurikunEventTracker.sendVideoError(this, null, EventErrorInfo("queue_empty"))
    }

    /**
     * errorMessageLimit defaults to 100 and is passed to EventErrorInfo along with the message.
     */
    fun sendPlayError(adNetworkKey: String?, errorCode: Int, errorMessage: String, lookupId: String? = null, errorMessageLimit: Int = 100) {
        val errorInfo = EventErrorInfo("play_error", errorCode, errorMessage, errorMessageLimit)
        AdfurikunEventTracker.sendVideoError(this, adNetworkKey, errorInfo, lookupId = lookupId)
    }

    /**
     * Always reports code -1 with the NO_AD error name as the message.
     */
    fun sendLoadError(adNetworkKey: String?, lookupId: String? = null) {
        val errorInfo = EventErrorInfo(
            LOAD_ERROR_EVENT_TYPE, -1, AdfurikunMovieError.MovieErrorType.NO_AD.name
        )
        AdfurikunEventTracker.sendLoadError(this, adNetworkKey, errorInfo, lookupId = lookupId)
    }

    /**
     * An explicit errorCode and errorMessage replace the NO_AD defaults used by the other
     * overload.
     */
    fun sendLoadError(adNetworkKey: String?, errorCode: Int = -1, errorMessage: String? = "", lookupId: String? = null) {
        val errorInfo = EventErrorInfo(LOAD_ERROR_EVENT_TYPE, errorCode, errorMessage)
        AdfurikunEventTracker.sendLoadError(this, adNetworkKey, errorInfo, lookupId = lookupId)
    }

    /**
     * INIT is set by initSession, RESUME and PAUSE by resume and pause, and DESTROY by destroy;
     * each assignment is reported through the property setter.
     */
    enum class LifeCycleState {
        INIT,
        RESUME,
        PAUSE,
        DESTROY
    }

}
