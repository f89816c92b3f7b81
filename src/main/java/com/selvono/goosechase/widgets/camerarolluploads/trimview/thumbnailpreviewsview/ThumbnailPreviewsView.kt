/*
 * Hosts a horizontal RecyclerView of thumbnails whose adapter is built from settings the owner
 * assigns first: provider, duration, insets and content width. TrimView fills these fields and
 * then calls initRecyclerView; without a provider nothing is built. cancelPendingOperations passes
 * straight through to the adapter.
 */
package com.selvono.goosechase.widgets.camerarolluploads.trimview.thumbnailpreviewsview

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selvono.goosechase.R

class ThumbnailPreviewsView : ConstraintLayout {

    companion object {
        private const val TAG:String = "ThumbnailPreviewsView"
    }

    private lateinit var viewManager:RecyclerView.LayoutManager
    private lateinit var viewAdapter: ThumbnailPreviewsViewAdapter
    var thumbnailProvider: ThumbnailPreviewsViewThumbnailProvider? = null
    var duration:Double = 0.0
    var leftInset:Int = 0
    var rightInset:Int = 0
    var contentWidth:Int = 0

    constructor(context: Context) : super(context) {
        init(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(attrs, defStyle)
    }

    private fun init(attrs: AttributeSet?, defStyle: Int) {
        inflate(context, R.layout.layout_thumbnail_previews_view, this)
    }

    fun initRecyclerView() {
        // With no provider the list stays empty and viewAdapter stays uninitialized.
        if (thumbnailProvider == null) {
            return
        }
        viewManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        // height is read at call time, so the view should already be laid out; the adapter gets
        // the fields as they stand now, and later changes to them reach it only if this is called
        // again.
        viewAdapter = ThumbnailPreviewsViewAdapter(contentWidth, height, duration, leftInset, rightInset, (thumbnailProvider as ThumbnailPreviewsViewThumbnailProvider))
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            // use a linear layout manager
            layoutManager = viewManager

            adapter = viewAdapter
        }
    }

    /**
     * Needs an earlier initRecyclerView that got past the provider check, since viewAdapter is
     * lateinit.
     */
    fun cancelPendingOperations() {
        viewAdapter.cancelPendingOperations()
    }
}
