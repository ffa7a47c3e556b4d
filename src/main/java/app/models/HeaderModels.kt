package app.models

import adapter.RegionListAdapter

/**
 * The rows of the region list: regions ([TitleItem]) under their initial letter ([SubtitleItem]).
 */
class HeaderModels {

    /**
     * A region's row; [index] is the region's position in the page's regions.
     */
    class TitleItem(val index: Int, val title: String) : RegionListAdapter.Item

    class SubtitleItem(val subtitle: String) : RegionListAdapter.Item
}
