/*
 * Shows a searchable list of regions and lets the user pick one, reporting each interaction to
 * Tracker. onViewCreated wires three lists: emptyHeader shows every region grouped under subtitle
 * rows by initial, resultList shows search matches, and emptyFooter shows the initials as an index
 * that scrolls emptyHeader. A coroutine fetches the regions once and fills emptyHeader and the
 * index. Typing refilters resultList in the background, and tapping a row in either list calls
 * selectRegion and pops the page on success. Each handler passes its own reflected method, a
 * name/action map and its arguments to Tracker.track, and the companion helpers add extras to that
 * map by reading fields from the handler object.
 */
package com.taptap.payment.sdk.page

import adapter.IndexAdapter
import adapter.RegionListAdapter
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.MenuHost
import androidx.core.view.MenuProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.viewmodel.ActivityViewModelDelegate
import app.viewmodel.BindingFragment
import app.viewmodel.ViewModelDelegate
import app.viewmodel.fragmentViewModel
import app.binding.BaseSearchBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.payment.viewmodel.FlowStateViewModel
import app.models.HeaderModels
import app.payment.model.TextModels
import app.payment.viewmodel.RegionPageViewModel
import app.BR
import com.taptap.payment.R
import tracking.Tracker
import java.lang.reflect.Member

/**
 * The binding base gets the layout plus two view-model delegates paired with BR.flowState and
 * BR.viewModel; as MenuProvider the fragment registers itself for the menu in onViewCreated.
 */
class RegionPage :
    BindingFragment<BaseSearchBinding>(
        R.layout.page_region,
        ActivityViewModelDelegate(BR.flowState, FlowStateViewModel::class),
        ViewModelDelegate(BR.viewModel, RegionPageViewModel::class)
    ), MenuProvider {

    /**
     * Holds the navigation arguments, not a view model; only onCreateMenu reads it, because
     * onViewCreated declares a local viewModel that shadows it.
     */
    private val viewModel by navArgs<RegionPageArgs>()

    /**
     * Returns false for every item, so no menu selection is consumed here.
     */
    override fun onMenuItemSelected(menuItem: MenuItem): Boolean = false

    override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
        menuInflater.inflate(R.menu.menu_region, menu)
        // The safe calls mean a missing action view or region_text view leaves the menu as
        // inflated instead of throwing; the text comes from the region navigation argument.
        menu.findItem(R.id.search).actionView
            ?.findViewById<AppCompatTextView>(R.id.region_text)
            ?.text = viewModel.region
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (requireHost() as MenuHost).addMenuProvider(this, viewLifecycleOwner, Lifecycle.State.RESUMED)

        val activityViewModel = fragmentViewModel(FlowStateViewModel::class)
        // From here down, viewModel means this RegionPageViewModel, including inside every
        // listener and coroutine below.
        val viewModel = fragmentViewModel(RegionPageViewModel::class)

        binding.emptyHeader.layoutManager = LinearLayoutManager(requireContext())

        val onBackPressedDispatcher = requireActivity().onBackPressedDispatcher
        // Tied to viewLifecycleOwner, so the callback is dropped with the view; while registered
        // it takes over back handling, tracks the press and pops the navigation back stack itself.
        onBackPressedDispatcher.addCallback(viewLifecycleOwner, onBackPressed = object : (OnBackPressedCallback) -> Unit {
            override fun invoke(callback: OnBackPressedCallback) = a(callback)

            // Looked up by name for the tracking event
            fun a(callback: OnBackPressedCallback) {
                // Renaming a or changing its parameter type makes this lookup throw
                // NoSuchMethodException, and that happens before popBackStack runs.
                val method = javaClass.getDeclaredMethod("a", OnBackPressedCallback::class.java)
                val trackArgs = hashMapOf<String, Any>(
                    "name" to "back(key)",
                    "action" to "click",
                    "extra" to HashMap<String, Any?>()
                )
                Tracker.track(method, trackArgs, this, arrayOf<Any?>(callback))
                findNavController().popBackStack()
            }
        })

        // adapter drives emptyHeader, the full grouped list, and listAdapter drives resultList
        // with search matches; both share one click listener, so the handler works from whichever
        // adapter it is handed.
        val adapter = RegionListAdapter()
        binding.emptyHeader.adapter = adapter

        binding.resultList.layoutManager = LinearLayoutManager(requireContext())

        val listAdapter = RegionListAdapter()
        binding.resultList.adapter = listAdapter

        val clickListener = object : RegionListAdapter.ItemClickListener {
            override fun onItemClick(adapter: RegionListAdapter, viewHolder: RegionListAdapter.ViewHolder, position: Int) =
                a(adapter, viewHolder, position)

            // Looked up by name for the tracking event
            fun a(adapter: RegionListAdapter, viewHolder: RegionListAdapter.ViewHolder, position: Int) {
                val method = javaClass.getDeclaredMethod(
                    "a",
                    RegionListAdapter::class.java,
                    RegionListAdapter.ViewHolder::class.java,
                    Int::class.java
                )
                val trackArgs = hashMapOf<String, Any>(
                    "name" to "region(page)::regionList(list)",
                    "action" to "click",
                    "extra" to HashMap<String, Any?>()
                )
                // The order adapter, viewHolder, position is what addRegionExtras indexes into
                // with args[0] and args[2].
                val args = arrayOf<Any?>(adapter, viewHolder, position)
                addRegionExtras(method, trackArgs, this, args)
                Tracker.track(method, trackArgs, this, args)
                // The row carries its region's index; headers and filtering move the positions.
                val region = viewModel.regions[(adapter.items[position] as HeaderModels.TitleItem).index]
                // selectRegion runs on IO in the fragment's lifecycleScope; the page pops only
                // after it returns, and any exception it throws shows the update-failed toast
                // instead, leaving the user on the page.
                this@RegionPage.lifecycleScope.launch(Dispatchers.IO) {
                    try {
                        viewModel.selectRegion(region)
                        withContext(Dispatchers.Main) {
                            findNavController().popBackStack()
                        }
                    } catch (e: Exception) {
                        withContext(Dispatchers.Main) {
                            Toast.makeText(
                                this@RegionPage.context,
                                this@RegionPage.getString(R.string.page_region_on_update_failed),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }
            }
        }
        adapter.itemClickListener = clickListener
        listAdapter.itemClickListener = clickListener

        val searchWatcher = object : TextWatcher {

            private var searchJob: Job? = null

            override fun beforeTextChanged(src: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(src: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(src: Editable?) {
                val method = javaClass.getDeclaredMethod("afterTextChanged", Editable::class.java)
                val trackArgs = hashMapOf<String, Any>(
                    "name" to "region(page)::regionSearch(editText)",
                    "action" to "input",
                    "extra" to HashMap<String, Any?>()
                )
                val args = arrayOf<Any?>(src)
                addSearchExtras(method, trackArgs, this, args)
                Tracker.track(method, trackArgs, this, args)
                // A null Editable counts as empty text, and the text is posted to selectedRegion
                // on every change, empty or not.
                val text = src?.toString() ?: ""
                viewModel.selectedRegion.postValue(text)
                // Empty text starts no filtering and leaves resultList as it is.
                if (text.isEmpty()) return
                // Cancelling the previous job keeps a stale search from overwriting newer results:
                // the loop has no suspension point, but withContext checks for cancellation before
                // switching to Main, so a cancelled job never assigns its list.
                if (searchJob?.isActive == true) {
                    searchJob?.cancel()
                }
                searchJob = this@RegionPage.lifecycleScope.launch(Dispatchers.Default) {
                    val selected = mutableListOf<RegionListAdapter.Item>()
                    // Matching is a case-insensitive substring test, and each match keeps its
                    // position in viewModel.regions. Example: regions Canada, China, France with
                    // text "an" give TitleItem(0, Canada) and TitleItem(2, France); tapping
                    // position 1 then resolves to regions[2].
                    for ((index, region) in viewModel.regions.withIndex()) {
                        if (region.name!!.contains(text, true)) {
                            selected.add(HeaderModels.TitleItem(index, region.name!!))
                        }
                    }
                    withContext(Dispatchers.Main) {
                        listAdapter.items = selected.toTypedArray()
                    }
                }
            }
        }
        binding.searchView.addTextChangedListener(searchWatcher)

        val textModels = IndexAdapter()
        binding.emptyFooter.layoutManager = LinearLayoutManager(requireContext())
        binding.emptyFooter.adapter = textModels
        binding.emptyFooter.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                // Only DOWN and MOVE are handled, so dragging a finger along the index keeps
                // scrolling the grouped list; the method returns false in every case, so the touch
                // is never intercepted and still reaches the list's own handling.
                when (e.action) {
                    MotionEvent.ACTION_MOVE, MotionEvent.ACTION_DOWN -> {}
                    else -> return false
                }
                val child = rv.findChildViewUnder(e.x, e.y)
                if (child != null) {
                    // The adapter position of the touched row picks the initial from
                    // textModels.items.
                    val index = rv.getChildAdapterPosition(child)
                    val item = textModels.items[index]
                    val runnable = object : Runnable {
                        override fun run() {
                            val method = javaClass.getDeclaredMethod("run")
                            val trackArgs = hashMapOf<String, Any>(
                                "name" to "region(page)::regionIndex(list)",
                                "action" to "click",
                                "extra" to HashMap<String, Any?>()
                            )
                            val args = arrayOf<Any?>()
                            addIndexExtras(method, trackArgs, this, args)
                            Tracker.track(method, trackArgs, this, args)
                            // Scrolls emptyHeader to the position adapter.indexOf returns for the
                            // touched initial.
                            binding.emptyHeader.scrollToPosition(adapter.indexOf(item.text))
                        }
                    }
                    // The Runnable runs at once on the touch-event thread rather than being
                    // posted.
                    runnable.run()
                }
                return false
            }
        })

        // Loads through activityViewModel.launch on IO, tracking a load event first and a view
        // event once both lists are filled.
        activityViewModel.launch(context = Dispatchers.IO) {
            // The anonymous object's enclosing method is this coroutine's invokeSuspend.
            Tracker.track(
                object {}.javaClass.enclosingMethod,
                hashMapOf<String, Any>(
                    "name" to "region(page)",
                    "action" to "load",
                    "extra" to HashMap<String, Any?>()
                ),
                this,
                arrayOf<Any?>(Unit)
            )
            val regions = viewModel.fetchRegions()
            // Starting from an empty initial makes the first region always open a group.
            var currentInitial = ""
            val initials = mutableListOf<TextModels.TextItem>()
            val infoList = mutableListOf<RegionListAdapter.Item>()
            // Groups form only from adjacent names sharing a first character, compared
            // case-sensitively, so names out of order would open the same initial twice. Example:
            // Albania, Algeria, Brazil give initials A, B and rows SubtitleItem A, TitleItem(0,
            // Albania), TitleItem(1, Algeria), SubtitleItem B, TitleItem(2, Brazil).
            for ((index, it) in regions.withIndex()) {
                val newInitial = it.name!!.first().toString()
                if (currentInitial != newInitial) {
                    currentInitial = newInitial
                    initials.add(TextModels.TextItem(currentInitial))
                    infoList.add(HeaderModels.SubtitleItem(currentInitial))
                }
                // The index is the region's position in the fetched list; the click handler reads
                // it back against viewModel.regions.
                infoList.add(HeaderModels.TitleItem(index, it.name!!))
            }
            // Both adapters are set on Main after all rows are built off the main thread.
            withContext(Dispatchers.Main) {
                Tracker.track(
                    object {}.javaClass.enclosingMethod,
                    hashMapOf<String, Any>(
                        "name" to "region(page)",
                        "action" to "view",
                        "extra" to HashMap<String, Any?>()
                    ),
                    this,
                    arrayOf<Any?>(Unit)
                )
                adapter.items = infoList.toTypedArray()
                textModels.items = initials.toTypedArray()
            }
        }
    }

    companion object {

        // Reads the captured index entry from the tracked runnable and adds its initials to the extras.
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        @Throws(IllegalAccessException::class, NoSuchFieldException::class)
        fun addIndexExtras(member: Member, trackArgs: Map<String, Any>, target: Any?, args: Array<Any?>) {
            // Expects the target's class to declare a field named $item holding a TextItem;
            // otherwise getDeclaredField throws NoSuchFieldException or the cast throws
            // ClassCastException.
            val field = target!!.javaClass.getDeclaredField("\$item")
            field.isAccessible = true
            // Casting extra to a mutable map holds because every caller builds it as a HashMap.
            val item = field.get(target) as TextModels.TextItem
            (trackArgs["extra"] as MutableMap<String, Any?>)["initials"] = item.text
        }

        // Reads the captured view model from the tracked listener and adds the clicked region to the extras.
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        @Throws(IllegalAccessException::class, NoSuchFieldException::class)
        fun addRegionExtras(member: Member, trackArgs: Map<String, Any>, target: Any?, args: Array<Any?>) {
            // The field must hold a RegionPageViewModel; the click listener's captured local does,
            // whereas the fragment's navArgs property of the same name would fail the cast.
            val field = target!!.javaClass.getDeclaredField("\$viewModel")
            field.isAccessible = true
            val regions = (field.get(target) as RegionPageViewModel).regions
            // args[0] is the adapter and args[2] the position, so this depends on the argument order
            // built for onItemClick: adapter, viewHolder, position. The row carries the region's index.
            val region = regions[((args[0] as RegionListAdapter).items[args[2] as Int] as HeaderModels.TitleItem).index]
            (trackArgs["extra"] as MutableMap<String, Any?>)["region"] =
                mapOf("id" to region.id, "name" to region.name)
        }

        // Adds the entered search text to the extras unless it is empty.
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun addSearchExtras(member: Member, trackArgs: Map<String, Any>, target: Any?, args: Array<Any?>) {
            val text = (args[0] as Editable?)?.toString() ?: ""
            // A null or empty Editable adds no text key, so extra stays empty.
            if (text.isEmpty()) return
            (trackArgs["extra"] as MutableMap<String, Any?>)["text"] = text
        }
    }
}
