package com.cleversolutions.internal

import android.content.ActivityNotFoundException
import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.annotation.AnyThread
import androidx.annotation.WorkerThread
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LoadingManagerMode
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationInitListener
import com.cleversolutions.basement.CASAnalytics
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASJob
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

internal abstract class MediationWaterfall(
	type: AdType,
	parent: AdManager
) : MediationInitListener, Runnable {

	val adType = type
	val manager = parent

	private val initialStep = 2
	val settings = parent.settings

	protected var loadState = loadState_init

	var agents = emptyArray<MediationAgent?>()
		private set

	var providers = emptyArray<MediationInfoData>()
		private set

	val agentsByNet: MutableMap<String, MediationAgent> = LinkedHashMap()

	val activeIndex = AtomicInteger(-1)

	private val repeatTask: () -> Boolean

	init {
		// Weak reference so the repeating job does not keep the waterfall alive
		val weakThis = WeakReference(this)
		// Returning false once the waterfall is collected stops the repeating job.
		repeatTask = {
			val waterfall = weakThis.get()
			waterfall?.checkAgentsReady()
			waterfall != null
		}
	}

	val eventTracker = AdStatsTracker()

	var contextRef: WeakReference<Context?> = WeakReference<Context?>(null)

	protected val enabled = AtomicBoolean(false)

	// Waterfall params
	private var minLevel = Int.MAX_VALUE
	private var maxLevel = 0
	private var updateToken = 0
	private var cancelJob: CASJob? = null
	private var updateJob: CASJob? = null

	val providerList: List<MediationInfo> get() = providers.asList()

	val agentList: List<AdStatusHandler?> get() = agents.asList()

	val loadTimeout: Long
		get() {
			// Timeout per loading mode in milliseconds: 20 s, 5 min, 60 s, 80 s, and 40 s for all
			// other modes.
			return when (settings.loadingMode) {
				LoadingManagerMode.FastestRequests.ordinal -> 20000L
				LoadingManagerMode.FastRequests.ordinal -> 300000L
				LoadingManagerMode.HighPerformance.ordinal -> 60000L
				LoadingManagerMode.HighestPerformance.ordinal -> 80000L
				else -> 40000L
			}
		}

	/**
	 * @return Job for execute after schedule timeout updates to continue waterfall if it not done previous
	 */
	@WorkerThread
	private fun scheduleTimeoutJob(): CASJob {
		return CASHandler.post(8000L, this)
	}

	/**
	 * Check state for waiting agents.
	 * Resets timers if no agent waits an operation,
	 * and updates the waterfall if any waiting agent requests it.
	 */
	@WorkerThread
	private fun checkAgentsReady() {
		val now = System.currentTimeMillis()
		val isManualLoad = adType != AdType.Banner && settings.loadingMode == LoadingManagerMode.Manual.ordinal

		var noneWaiting = true
		var anyExpired = false
		for (agent in agents) {
			if (agent == null || !agent.isWaitingOperation) continue
			noneWaiting = false
			// Every waiting agent gets checkState; a single true is enough to rerun the waterfall.
			if (agent.checkState(now, isManualLoad)) {
				anyExpired = true
			}
		}

		// With no agent waiting, the repeating job is cancelled through resetTimers.
		if (noneWaiting) {
			resetTimers()
		}
		if (anyExpired) {
			run()
		}
	}

	/**
	 * Resets timers if no agent waits an operation.
	 */
	@WorkerThread
	protected fun cancelIfIdle() {
		for (agent in agents) {
			if (agent?.isWaitingOperation == true) return
		}
		resetTimers()
	}

	@get:AnyThread
	open val isAdReady: Boolean
		get() {
			if (!enabled.get()) {
				log("IsAdReady response: Manager is disabled!")
				return false
			}
			if (agents.isEmpty()) {
				log("IsAdReady response: Waterfall is empty.")
				return false
			}
			if (manager.paused.get()) {
				log("IsAdReady response: Manager is paused!")
				return false
			}
			// In manual mode an ad counts as ready only after an explicit load.
			if (settings.loadingMode == LoadingManagerMode.Manual.ordinal && loadState == loadState_init) {
				log("IsAdReady response: Before showing, you need to load ads. Else you can use one of the automatic cache mode.")
				return false
			}
			return isLoadAllowed && hasCachedAd()
		}

	/**
	 * @return true if loading queue allow manual or auto load
	 */
	protected open val isLoadAllowed: Boolean
		get() {
			return true
		}

	val isEnabled: Boolean
		get() = enabled.get()

	/**
	 * Try retry load or load next item in waterfall once.
	 * - If targetLevelOpen = true, skipping lower then Target level.
	 */
	@WorkerThread
	override fun run() {
		if (!enabled.get()) return

		if (providers.isEmpty()) {
			return
		}

		if (manager.paused.get()) {
			log("Update Waterfall are skipped because Mediation manager is paused", unsafe = true)
			return
		}

		updateJob?.cancel()

		// No loads while a fullscreen ad is visible; retried after 8 seconds.
		if (manager.isFullscreenAdVisible) {
			log("Update Waterfall are skipped. Fullscreen Ad shown already.", unsafe = true)
			updateJob = scheduleTimeoutJob()
			return
		}

		// With a single provider the loss of network is ignored and loading goes ahead.
		if (providers.size > 1 && !CASHandler.isNetworkConnected()) {
			log("Update Waterfall are skipped. The internet is not reachable.", unsafe = true)

			if (settings.loadingMode == LoadingManagerMode.Manual.ordinal) {
				if (loadState != loadState_error) {
					loadState = loadState_error
					var node = manager.onAdLoadEvent.root
					while (node != null) {
						val next = node.next
						try {
							node.value.onAdFailedToLoad(adType, "The internet is not reachable.")
						} catch (e: Throwable) {
							Log.e("CAS", "Catched SafeEvent", e)
						}
						node = next
					}
				}
			} else {
				updateJob = scheduleTimeoutJob()
			}
			return
		}
		// A pass that gets this far drops the earlier timeout job reference, since it was already
		// cancelled above.
		updateJob = null

		// Wraps at 1000, so the token stays in 0..999; any later run() or resetTimers() bumps it
		// and makes this pass stale.
		val thisUpdateToken = (updateToken + 1) % 1000
		updateToken = thisUpdateToken

		val iterator = createIterator(false, thisUpdateToken)

		// Check if locked
		if (thisUpdateToken != updateToken) return

		// Check if no target ad available: nothing loaded, loading or starting in the whole scan
		if (loadState != loadState_error && maxLevel == minLevel && iterator.lastLevel < 0
			&& providers.isNotEmpty() && iterator.currentIndex > providers.lastIndex
			&& iterator.stepCount == 0
		) {
			log("Update Waterfall. No Fill")
			loadState = loadState_error

			val reason = if (providers.isEmpty()) {
				"A early call to load ads. Please use OnInitializationListener to wait of initialization done."
			} else {
				"No Fill"
			}
			var node = manager.onAdLoadEvent.root
			while (node != null) {
				val next = node.next
				try {
					node.value.onAdFailedToLoad(adType, reason)
				} catch (e: Throwable) {
					Log.e("CAS", "Catched SafeEvent", e)
				}
				node = next
			}
			if (manager.settings.loadingMode == LoadingManagerMode.Manual.ordinal) {
				cancelIfIdle()
				return
			}
		}

		val readyCount = iterator.updateLogAndGetCount()

		// While a higher target level is still open, a load, an empty step budget or fewer steps
		// than ready agents lowers maxLevel by one and rescans. Each retry lowers maxLevel until
		// it equals minLevel, which ends the retries.
		if (minLevel < maxLevel && (iterator.lastLevel > -1 || readyCount <= 0
					|| iterator.stepCount < readyCount)
		) {
			maxLevel--
			log("Update Waterfall reduced Target level to $maxLevel")
			run()
			return
		}

		if (iterator.hasMoreSteps) {
			startRepeatingUpdate()
		} else {
			cancelIfIdle()
		}
	}

	protected fun hasCachedAd(): Boolean {
		for (agent in agents) {
			if (agent != null) {
				try {
					if (agent.currStatus == AgentStatus.Idle && agent.isAdCached()) {
						return true
					}
				} catch (e: Throwable) {
					exception(e, agent.index)
				}
			}
		}
		return false
	}

	@WorkerThread
	open fun enable() {
		log("Will enabled")
		enabled.set(true)
		if (providers.isEmpty()) {
			log("Unsuccessful attempt to activate since providers list empty.")
			return
		}
		if (settings.loadingMode != LoadingManagerMode.Manual.ordinal) {
			run()
		}
	}

	/**
	 * Disable requests and dispose cached ads.
	 */
	@WorkerThread
	open fun onDisable(reason: String = "") {
		log("Will disabled. $reason")
		resetTimers()

		// Cached ads are disposed only on a true transition from enabled, so repeated calls don't
		// dispose twice.
		if (enabled.getAndSet(false)) {
			for (agent in agents) {
				agent?.safeDisposeAd()
			}
		}
	}

	/**
	 * Reset token and cancel pending job
	 */
	@WorkerThread
	fun resetTimers() {
		updateToken = (updateToken + 1) % 1000

		cancelJob?.cancel()
		cancelJob = null
	}

	/**
	 * Updates the waterfall unless the manual mode waits for a load request.
	 */
	@WorkerThread
	fun continueLoading() {
		if (loadState != loadState_loading && settings.loadingMode == LoadingManagerMode.Manual.ordinal) return
		run()
	}

	/**
	 * @return true if current target level grater then minimum load level
	 */
	@get:WorkerThread
	val isTargetLevelOpen get() = minLevel < maxLevel

	/**
	 * Begins manual ad loading.
	 */
	@WorkerThread
	fun loadManually() {
		// Outside manual mode, this is allowed only from the initial state.
		if (settings.loadingMode != LoadingManagerMode.Manual.ordinal && loadState != loadState_init) {
			warning("Manual load ad is available only for AdsSettings.loadingMode = LoadingManagerMode.Manual.")
			return
		}

		loadState = loadState_loading
		for (agent in agents) {
			// ErrorDone agents become loadable again for the new manual request.
			if (agent != null && agent.currStatus == AgentStatus.ErrorDone) {
				agent.currStatus = AgentStatus.Idle
			}
		}
		log("Begin manual load ad")
		run()
	}

	/**
	 * Wake up loading on same Ad next in Waterfall
	 */
	@WorkerThread
	open fun onAgentLoadFailed(handler: MediationAgent) {
		log("Failed to load: ${handler.message}", handler.index, true)
		run()
	}

	/**
	 * @param handler Agent from callback
	 */
	@WorkerThread
	open fun onAgentLoaded(handler: MediationAgent) {
		log("Loaded in ${handler.lastResponseTime} seconds", handler.index)
		// Updating maximal level for next updates
		val needUpdateWaterfall = if (minLevel < maxLevel) {
			// A load at level L caps the target at L-1, so later scans look only for higher-level
			// providers.
			maxLevel = minOf(maxLevel, providers[handler.index].lvl - 1)
			log("After loaded: Target level has been reduced to $maxLevel", unsafe = true)
			true
		} else false

		// Update ad load status
		if (loadState != loadState_success) {
			log("Update Stack status. Ad load success")
			loadState = loadState_success
			var node = manager.onAdLoadEvent.root
			while (node != null) {
				val next = node.next
				try {
					node.value.onAdLoaded(adType)
				} catch (e: Throwable) {
					Log.e("CAS", "Catched SafeEvent", e)
				}
				node = next
			}
		}

		// Target level not changed, no need "run" again
		if (needUpdateWaterfall) run()
	}

	/**
	 * Reports the shown ad to the event listener and the stats tracker.
	 */
	@WorkerThread
	open fun onAgentShown(handler: MediationAgent) {
		log("Shown", handler.index)
		AdsSdk.adEventListener?.onAdShown(providers[handler.index].net, adType)
		eventTracker.recordShown(handler)
	}

	@WorkerThread
	open fun onAgentClicked(handler: MediationAgent) {
		// Clicks from agents other than the active one are ignored.
		if (handler.index != activeIndex.get()) return

		log("Click", handler.index)
		sendAnalytics("Click", handler.index)
		eventTracker.recordClick()
	}

	/**
	 * Called for each available agent while the waterfall is updated.
	 */
	@WorkerThread
	protected abstract fun onWaterfallUpdated(iterator: LevelIterator)

	@WorkerThread
	abstract fun onAgentCompleted(handler: MediationAgent)

	@WorkerThread
	abstract fun onAgentClosed(handler: MediationAgent)

	/**
	 * Called for the shown agent that failed to show its ad.
	 */
	@WorkerThread
	abstract fun onShowFailed(error: String, timeImpression: Long)

	/**
	 * Updates the waterfall after an agent changed its ignore mode.
	 */
	@WorkerThread
	fun refreshAgents() {
		continueLoading()
	}

	private var requestIndex = -1

	/**
	 * Marks the provider at [index] as the one whose request begins.
	 */
	@WorkerThread
	fun beginRequest(index: Int) {
		requestIndex = index
		log("Begin request", index)
	}

	/**
	 * @return true when a provider after the requesting one, so a cheaper one, holds a loaded ad
	 */
	@WorkerThread
	fun checkOverprice(): Boolean {
		for (index in requestIndex + 1 until agents.size) {
			val agent = agents[index] ?: continue
			if (agent.currStatus == AgentStatus.Idle && agent.isAdCached()) return true
		}
		return false
	}

	@WorkerThread
	abstract fun loadAd(handlerIndex: Int)

	@WorkerThread
	abstract fun show(callback: AdCallback?)

	@WorkerThread
	abstract fun handleEvent(name: String, value: Long)

	fun setupProviders(order: IntArray, providers: Array<MediationInfoData?>) {
		// An empty order falls back to one LastPage provider, used only if that adapter
		// exists and its agent is created.
		if (order.isEmpty()) {
			// CodeBlock for LastPage
			AdsSdk.getAdapter("LastPage")?.let { adapter ->
				val providerData = MediationInfoData("LastPage", lvl = 1)
				val agent = try {
					createAgent(0, adapter, providerData)
				} catch (e: Throwable) {
					Log.e("CAS", "Catched ", e)
					null
				}
				if (agent != null) {
					this.providers = arrayOf(providerData)
					agents = arrayOf<MediationAgent?>(agent)
				}
			}
		} else {
			val newAgents = ArrayList<MediationAgent?>()
			val newProviders = ArrayList<MediationInfoData>()
			val oldProviders = this.providers
			val oldAgents = agents
			val oldActiveIndex = activeIndex.get()
			var newActiveIndex = oldActiveIndex
			for (providerIndex in order) {
				try {
					if (providerIndex >= providers.size) {
						continue
					}
					val providerData = providers[providerIndex] ?: continue
					// Matches by equality with the previous providers, so an unchanged provider
					// keeps its agent, state and cached ad under its new index.
					val oldIndex = oldProviders.indexOf(providerData)
					val agent = if (oldIndex > -1) {
						// Reuse Agent
						val agent = oldAgents[oldIndex]
						if (agent != null) {
							agent.index = newProviders.size
							agent.initManager(this, AgentParamsFactory.calcPrice(manager.settingsData, adType, providerData))

							if (oldActiveIndex == oldIndex) {
								newActiveIndex = newProviders.size
							}
						}
						agent
					} else null

					// Levels only grow or shrink over repeated setup calls; minLevel and maxLevel
					// are never reset here.
					maxLevel = maxOf(maxLevel, providerData.lvl)
					minLevel = minOf(minLevel, providerData.lvl)
					newProviders += providerData
					newAgents += agent
				} catch (e: Throwable) {
					Log.e("CAS", "Catched ", e)
				}
			}
			this.providers = newProviders.toTypedArray()
			agents = newAgents.toTypedArray()
			activeIndex.set(newActiveIndex)
		}
		log("init ${agents.size} providers")
	}

	/**
	 * @return the agent of the same network in overpriced state, if the provider at [index] uses load mode 3
	 */
	@WorkerThread
	fun findOverpricedAgent(index: Int): MediationAgent? {
		// Load mode 3 providers hand off to an overpriced agent of the same network, if one is
		// registered.
		if (providers[index].load_mode == 3) {
			val agent = agentsByNet[providers[index].net]
			if (agent != null && agent.isOverpriced) {
				return agent
			}
		}
		return null
	}

	@WorkerThread
	private fun createIterator(scanDownward: Boolean, thisUpdateToken: Int): LevelIterator {
		val thisIterator = LevelIterator(maxLevel, scanDownward)
		for (index in thisIterator) {
			if (thisUpdateToken != updateToken) {
				return thisIterator
			}
			if (initAgentAt(index, thisIterator)) {
				onWaterfallUpdated(thisIterator)
			}
		}
		return thisIterator
	}

	/**
	 * Call on creation Handler with an certain index.
	 * If the adapter not initialized yet, init attempt will be called for it.
	 *
	 * @return true if the waterfall data is currently available (Initiated)
	 */
	@WorkerThread
	private fun initAgentAt(index: Int, iterator: LevelIterator): Boolean {
		var agent = agents[index]
		// InitFailed marks an agent that must be recreated; any other existing agent is reused as
		// is.
		if (agent != null && agent.currStatus != AgentStatus.InitFailed) {
			return true
		}

		val providerData = providers[index]
		val adapter = AdsSdk.getAdapter(providerData.net)
		if (adapter == null) {
			// The Sub Adapter for this network is not found
			if (agent == null)
				agent = FailedAgent(this, index, AgentStatus.NotFound,
					"Adapter not found")
					.also { agents[index] = it }
			else
				agent.message = "SDK not found"
			iterator.skipped++
			return false
		}

		when (adapter.state) {
			MediationAdapter.STATE_READY -> {
				// Sub Adapter are created successfully => create Network Handler
				agent = createAgent(index, adapter, providerData) ?: run {
					iterator.skipped++
					return false
				}
				agents[index] = agent
				return true
			}

			MediationAdapter.STATE_INITIALIZING -> {
				// Network SDK need waiting
				iterator.advanceStep()
				adapter.subscribeOnInit(this)
			}

			MediationAdapter.STATE_NOT_STARTED -> {
				// Network SDK has not been initialized yet. Init from adapter
				iterator.advanceStep()
				adapter.subscribeOnInit(this)
				adapter.initialize()
			}

			2,
			MediationAdapter.STATE_FAILED -> {
				// Sub Adapter initialize error
				if (agent == null)
					agents[index] = FailedAgent(this, index, AgentStatus.InitFailed, adapter.errorMessage)
				else
					agent.message = adapter.errorMessage
				iterator.skipped++
			}

			else -> {
				iterator.skipped++
			}
		}
		return false
	}

	/**
	 * @return new [MediationAgent] for MediationInfo management
	 */
	private fun createAgent(index: Int,
							adapter: MediationAdapter,
							providerData: MediationInfoData): MediationAgent? {
		val agent: MediationAgent
		try {
			agent = when (adType) {
				AdType.Banner -> adapter.initBanner(providerData)
				AdType.Interstitial -> adapter.initInterstitial(providerData)
				AdType.Rewarded -> adapter.initRewarded(providerData)
				else -> throw Exception("Not supported type " + adType.name)
			}
		} catch (e: ActivityNotFoundException) {
			log("Init Agent delayed: ${providerData.identifier} ${e.localizedMessage}")
			return null
		} catch (e: Throwable) {
			// Exception on initialization agent
			val errDescription = e.localizedMessage
			log("Init agent failed. ${providerData.identifier} $errDescription")
			return FailedAgent(this, index, AgentStatus.NotSupportedType, errDescription ?: "")
		}
		// A level of 0 or below puts the agent in Disabled instead of the loadable Idle.
		agent.currStatus = if (providerData.lvl > 0) AgentStatus.Idle else AgentStatus.Disabled
		agent.message = ""
		agent.index = index
		agent.initManager(this, AgentParamsFactory.calcPrice(manager.settingsData, adType, providerData))

		manager.registerAgent(agent)
		return agent
	}

	@WorkerThread
	open fun onAgentAttached(agent: MediationAgent?) {
	}

	@WorkerThread
	open fun onAgentDetached(handler: MediationAgent) {
	}

	/**
	 * Moves the agent at [agentIndex] to the waterfall position matching [newPrice].
	 */
	@WorkerThread
	fun onPriceChanged(agentIndex: Int, newPrice: Double) {
		if (agents.isEmpty()) return

		val sourceProviderData = providers[agentIndex]
		val sourceAgent = agents[agentIndex]

		// Finds the first index, other than agentIndex itself, whose price is known (cpm above
		// -0.5) and lower than newPrice. The agent belongs just before that index. Prices of -0.5
		// or less never stop the search.
		var newPosition = 0
		for (agent in agents) {
			if (newPosition == agentIndex) {
				newPosition = agentIndex + 1
				continue
			}
			if (agent == null) {
				val cpm = AgentParamsFactory.calcPrice(manager.settingsData, adType, providers[newPosition])
				if (cpm > -0.5 && cpm < newPrice) break
			} else {
				if (agent.getCpm() > -0.5 && agent.getCpm() < newPrice) break
			}
			newPosition++
		}
		// The agent already sits just before the first cheaper entry.
		if (agentIndex == newPosition - 1) {
			log("Call ECPM changed but Waterfall position not changed", agentIndex, true)
			return
		}

		val activeAgentIndex = activeIndex.get()
		val activeAgentChanged = activeAgentIndex == agentIndex

		// Moving down: entries between shift one up, and newPosition drops by one because the
		// source slot is freed. For example, agentIndex 1 with newPosition 4 shifts 2..3 to 1..2,
		// and the agent lands at 3.
		if (agentIndex < newPosition) {
			newPosition--
			for (index in agentIndex until newPosition) {
				providers[index] = providers[index + 1]
				agents[index] = agents[index + 1]?.also {
					it.index = index
					manager.registerAgent(it)
				}
				// Keeps activeIndex on the same agent while it is shifted, unless the moved agent
				// is itself the active one.
				if (!activeAgentChanged && activeAgentIndex == index + 1) {
					activeIndex.set(index)
				}
			}
		} else {
			// Moving up: entries from newPosition to agentIndex-1 shift one down, copied from the
			// end so none is overwritten.
			for (index in agentIndex - 1 downTo newPosition) {
				providers[index + 1] = providers[index]
				agents[index + 1] = agents[index]?.also {
					it.index = index + 1
					manager.registerAgent(it)
				}
				if (!activeAgentChanged && activeAgentIndex == index) {
					activeIndex.set(index + 1)
				}
			}
		}

		providers[newPosition] = sourceProviderData
		agents[newPosition] = sourceAgent

		agents[newPosition]?.index = newPosition
		if (activeAgentChanged) {
			activeIndex.set(newPosition)
			log("Active waterfall position changed from $activeAgentIndex to $newPosition", newPosition, true)
		}
		log("Position in Waterfall changed from $agentIndex to $newPosition with price: ${"%.6f".format(newPrice)}", newPosition)
	}

	/**
	 * Yields provider indexes whose lvl is at least the given level, upward from -1 or downward
	 * from providers.size. Each yield returns the same object, so the iterator is single-use per
	 * scan.
	 */
	protected inner class LevelIterator internal constructor(level: Int, private val scanDownward: Boolean) : Iterator<Int>, Iterable<Int> {
		private val targetLevel = level
		/**
		 * One step per scan when scanning downward, when the target level is above the lowest
		 * level, or in loading modes above 2; otherwise initialStep (2) steps run in parallel.
		 */
		private val stepLimit = if (scanDownward || targetLevel > minLevel
			|| settings.loadingMode > LoadingManagerMode.Optimal.ordinal) 1
		else initialStep
		var currentIndex =
			if (scanDownward) providers.size
			else -1
			private set

		var lastLevel = -1
			private set

		var waiting = false
		val hasMoreSteps: Boolean
			get() {
				// waiting is set by advanceStep for a loading agent or an initialising adapter, so
				// the repeating check keeps running until its callback arrives.
				return waiting || stepCount < stepLimit
			}

		/**
		 * Counts a step taken by a loading agent or an initialising adapter, and marks the scan as
		 * waiting.
		 */
		fun advanceStep() {
			stepCount++
			waiting = true
		}

		fun applyLoaded() {
			stepCount = stepLimit
			lastLevel = currentIndex

			if (loadState != loadState_success) {
				log("Update Waterfall status. Ad load success")
				loadState = loadState_success
				var node = manager.onAdLoadEvent.root
				while (node != null) {
					val next = node.next
					try {
						node.value.onAdLoaded(adType)
					} catch (e: Throwable) {
						Log.e("CAS", "Catched SafeEvent", e)
					}
					node = next
				}
			}
		}

		var stepCount = 0
			private set
		var skipped = 0
		fun updateLogAndGetCount(): Int {
			// Agents still worth loading, capped by the step limit. For example, 5 providers with
			// 4 skipped and a limit of 2 give 1.
			val result = minOf(stepLimit, providers.size - skipped)
			if (AdsSdk.isLogEnabled) {
				val text = StringBuilder(adType.name + "\tWaterfall updated\n")
				for (agent in agents) {
					if (agent == null) {
						text.append('.')
						continue
					}
					text.append(when (agent.currStatus) {
						AgentStatus.Idle -> if (agent.isAdCached()) '+' else '*'
						AgentStatus.Loading -> '~'
						AgentStatus.Timeout -> 'T'
						AgentStatus.Error, AgentStatus.ErrorDone -> '-'
						AgentStatus.InitFailed, AgentStatus.NotSupportedType -> '_'
						AgentStatus.Pending, AgentStatus.Ignored -> '>'
						AgentStatus.Disabled -> 'F'
						AgentStatus.Skipped -> 'S'
						AgentStatus.WrongSize -> 'W'
						else -> '?'
					})
				}
				Log.d("CAS", text.toString())
			}
			return result
		}

		override fun iterator(): Iterator<Int> {
			return this
		}

		override fun next(): Int {
			return currentIndex
		}

		override fun hasNext(): Boolean {
			// Stops once stepCount reaches stepLimit; applyLoaded sets stepCount to the limit to
			// end the scan after a load.
			if (stepCount >= stepLimit) return false
			do {
				if (scanDownward) currentIndex--
				else ++currentIndex

				if (currentIndex !in 0..providers.lastIndex) return false

				if (providers[currentIndex].lvl >= targetLevel) {
					return true
				}
				skipped++
			} while (true)
		}
	}

	/**
	 * Callback after the mediation adapter initialization to continue the waterfall update.
	 */
	override fun onMediationInitialized(wrapper: MediationAdapter) {
		run()
	}

	/**
	 * Starts a repeating check of waiting agents.
	 */
	@WorkerThread
	protected fun startRepeatingUpdate() {
		if (!manager.paused.get()) {
			cancelJob?.cancel()
			cancelJob = CASHandler.repeating(3000L, repeatTask)
		}
	}

	fun warning(message: String, agentIndex: Int = -1) {
		Log.w("CAS", formatLog(agentIndex, message))
	}

	fun log(message: String, agentIndex: Int = -1,
			unsafe: Boolean = false) {
		if (AdsSdk.isLogEnabled) {
			val composed = formatLog(agentIndex, message)
			if (unsafe)
				Log.v("CAS", composed)
			else {
				Log.d("CAS", composed)
				AdsSdk.adEventListener?.safeLogEvent(composed)
			}
		} else if (!unsafe)
			AdsSdk.adEventListener?.safeLogEvent(formatLog(agentIndex, message))
	}

	fun exception(e: Throwable, agentIndex: Int = -1) {
		Log.e("CAS", "Catched " + formatLog(agentIndex, ""), e)
	}

	private fun formatLog(agentIndex: Int, message: String): String {
		return if (agentIndex < 0 || agentIndex > providers.lastIndex)
			"${adType.name} $message"
		else
			"${adType.name} [${providers[agentIndex].net}_$agentIndex] $message"
	}

	fun sendAnalytics(action: String, agentIndex: Int) {
		if (manager.isDemoAdMode() || !settings.analyticsCollectionEnabled) {
			return
		}

		val bundle = Bundle()
		bundle.putString("ad", adType.name)
		bundle.putString("action", action)
		if (agentIndex > -1 && agentIndex < providers.size) {
			bundle.putString("adapter", providers[agentIndex].identifier)
		}
		val waterfallName = manager.settingsData.waterfallName
		if (waterfallName != null && waterfallName.isNotEmpty()) {
			bundle.putString("waterfall", waterfallName)
		}
		CASAnalytics.log("PSV_AdEvent", bundle)
	}

	fun logShowSkipped() {
		if (manager.isDemoAdMode() || !settings.analyticsCollectionEnabled
			|| !CASHandler.isNetworkConnected()
		) {
			return
		}
		var setCount = 0
		var dieCount = 0
		var loadCount = 0
		for (agent in agents) {
			if (agent == null) continue
			setCount++
			if (agent.currStatus == AgentStatus.Loading) {
				loadCount++
			} else if (agent.currStatus != AgentStatus.Idle) {
				dieCount++
			}
		}
		// Loading counts as loading and any status other than Idle as failed. When every set agent
		// has failed, the reason is NoFillAll.
		val failReason = when {
			setCount == 0 && dieCount == 0 -> "InitInProgress"
			setCount == dieCount -> "NoFillAll"
			loadCount == 0 -> "LoadNotBegin"
			else -> "LoadInProgress"
		}
		CASAnalytics.logError(adType.name, "ShowSkipped", failReason)
	}

	companion object {
		private const val loadState_init = 0
		private const val loadState_loading = 1
		private const val loadState_error = 2
		private const val loadState_success = 3
	}
}
