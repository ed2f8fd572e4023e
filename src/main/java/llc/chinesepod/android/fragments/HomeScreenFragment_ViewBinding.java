/*
 * Binds the views of a home-screen layout to fields of a HomeScreenFragment and sends clicks on
 * seven of them to the fragment's single onClick method. The constructor finds each view by
 * resource id under the given root, casts it to the field's type and stores it. unbind later
 * clears those same fields and detaches the click listeners. Between the two calls the binding
 * holds the fragment and the seven clickable views, and unbind may run only once per instance.
 */
package llc.chinesepod.android.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import llc.chinesepod.android.R;

public class HomeScreenFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind, which uses it both as the object whose fields it
   * clears and as the flag showing the bindings are already cleared.
   */
  private HomeScreenFragment fragment;

  /**
   * Kept only so unbind can remove this view's listener. The fragment's own field can't serve,
   * because unbind nulls it first. The six fields below follow the same rule.
   */
  private View imgOfflineView;

  private View imgCoverVideoView;

  private View btnIntroVideoView;

  private View btnFreeView;

  private View btnLatestView;

  private View btnCoursesView;

  private View btnPlaylistsView;

  /**
   * source is the root that is searched. Each required lookup throws IllegalStateException,
   * quoting the description string, if the id is missing, and the cast variants also throw if the
   * view has another class. So a layout lacking any of these ids fails here rather than at first
   * use.
   */
  public HomeScreenFragment_ViewBinding(final HomeScreenFragment fragment, View source) {
    this.fragment = fragment;

    fragment.contentView = Utils.findRequiredViewAsType(source, R.id.fragment_home, "field 'contentView'", CoordinatorLayout.class);
    fragment.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    // Finding the view untyped and then calling castView keeps the plain View in a local, so the
    // same object can get a listener and be saved for unbind.
    View view = Utils.findRequiredView(source, R.id.img_offline, "field 'img_offline' and method 'onClick'");
    fragment.img_offline = Utils.castView(view, R.id.img_offline, "field 'img_offline'", TextView.class);
    imgOfflineView = view;
    // All seven listeners forward to the same fragment.onClick, so the fragment must tell the
    // sources apart by the clicked view, for example by its id. The debouncing base class drops a
    // repeat click that arrives before its posted re-enable has run on the main thread.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        fragment.onClick(clicked);
      }
    });
    fragment.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'scrollView'", NestedScrollView.class);
    fragment.et_search = Utils.findRequiredViewAsType(source, R.id.et_search, "field 'et_search'", AppCompatEditText.class);
    // Reassigning the local is harmless because its previous view is already stored in
    // imgOfflineView.
    view = Utils.findRequiredView(source, R.id.img_coverVideo, "field 'img_coverVideo' and method 'onClick'");
    fragment.img_coverVideo = Utils.castView(view, R.id.img_coverVideo, "field 'img_coverVideo'", ImageView.class);
    imgCoverVideoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        fragment.onClick(clicked);
      }
    });
    // Bound by R.id.textView12, so the field name and the layout id differ; renaming that id in
    // the layout must be mirrored here.
    fragment.tv_appTitle = Utils.findRequiredViewAsType(source, R.id.textView12, "field 'tv_appTitle'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_introVideo, "field 'btn_introVideo' and method 'onClick'");
    fragment.btn_introVideo = Utils.castView(view, R.id.btn_introVideo, "field 'btn_introVideo'", AppCompatImageButton.class);
    btnIntroVideoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        fragment.onClick(clicked);
      }
    });
    fragment.tv_btn_introVideo = Utils.findRequiredViewAsType(source, R.id.tv_btn_introVideo, "field 'tv_btn_introVideo'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_free, "field 'btn_free' and method 'onClick'");
    fragment.btn_free = Utils.castView(view, R.id.btn_free, "field 'btn_free'", AppCompatImageButton.class);
    btnFreeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        fragment.onClick(clicked);
      }
    });
    fragment.tv_btn_free = Utils.findRequiredViewAsType(source, R.id.tv_btn_free, "field 'tv_btn_free'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_latest, "field 'btn_latest' and method 'onClick'");
    fragment.btn_latest = Utils.castView(view, R.id.btn_latest, "field 'btn_latest'", AppCompatImageButton.class);
    btnLatestView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        fragment.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_courses, "field 'btn_courses' and method 'onClick'");
    fragment.btn_courses = Utils.castView(view, R.id.btn_courses, "field 'btn_courses'", AppCompatImageButton.class);
    btnCoursesView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        fragment.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_playlists, "field 'btn_playlists' and method 'onClick'");
    fragment.btn_playlists = Utils.castView(view, R.id.btn_playlists, "field 'btn_playlists'", AppCompatImageButton.class);
    btnPlaylistsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        fragment.onClick(clicked);
      }
    });
    // The remaining lookups bind display-only views (section layouts, labels, four lists, error
    // area) with no listener, so unbind only has to null them.
    fragment.layout_free = Utils.findRequiredViewAsType(source, R.id.layout_free, "field 'layout_free'", LinearLayout.class);
    fragment.tv_session_free = Utils.findRequiredViewAsType(source, R.id.tv_session_free, "field 'tv_session_free'", TextView.class);
    fragment.tv_session_latest = Utils.findRequiredViewAsType(source, R.id.tv_session_latest, "field 'tv_session_latest'", TextView.class);
    fragment.tv_session_courses = Utils.findRequiredViewAsType(source, R.id.tv_session_courses, "field 'tv_session_courses'", TextView.class);
    fragment.freeLesson_recyclerView = Utils.findRequiredViewAsType(source, R.id.freeLesson_recyclerView, "field 'freeLesson_recyclerView'", RecyclerView.class);
    fragment.latestLesson_recyclerView = Utils.findRequiredViewAsType(source, R.id.latestLesson_recyclerView, "field 'latestLesson_recyclerView'", RecyclerView.class);
    fragment.courses_recyclerView = Utils.findRequiredViewAsType(source, R.id.courses_recyclerView, "field 'courses_recyclerView'", RecyclerView.class);
    fragment.layout_history = Utils.findRequiredViewAsType(source, R.id.layout_history, "field 'layout_history'", LinearLayout.class);
    fragment.historyLesson_recyclerView = Utils.findRequiredViewAsType(source, R.id.historyLesson_recyclerView, "field 'historyLesson_recyclerView'", RecyclerView.class);
    fragment.errorLayout = Utils.findRequiredViewAsType(source, R.id.errorLayout, "field 'errorLayout'", LinearLayout.class);
    fragment.tv_errorText = Utils.findRequiredViewAsType(source, R.id.tv_errorText, "field 'tv_errorText'", TextView.class);
  }

  @Override
  public void unbind() {
    HomeScreenFragment fragment = this.fragment;
    if (fragment == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.fragment = null;

    // After this, the fragment holds no views; any fragment code that runs later must treat these
    // fields as null.
    fragment.contentView = null;
    fragment.toolbar = null;
    fragment.img_offline = null;
    fragment.scrollView = null;
    fragment.et_search = null;
    fragment.img_coverVideo = null;
    fragment.tv_appTitle = null;
    fragment.btn_introVideo = null;
    fragment.tv_btn_introVideo = null;
    fragment.btn_free = null;
    fragment.tv_btn_free = null;
    fragment.btn_latest = null;
    fragment.btn_courses = null;
    fragment.btn_playlists = null;
    fragment.layout_free = null;
    fragment.tv_session_free = null;
    fragment.tv_session_latest = null;
    fragment.tv_session_courses = null;
    fragment.freeLesson_recyclerView = null;
    fragment.latestLesson_recyclerView = null;
    fragment.courses_recyclerView = null;
    fragment.layout_history = null;
    fragment.historyLesson_recyclerView = null;
    fragment.errorLayout = null;
    fragment.tv_errorText = null;

    // Each anonymous listener captures the fragment, so clearing it removes the view's reference
    // to the fragment before the stored view reference is dropped.
    imgOfflineView.setOnClickListener(null);
    imgOfflineView = null;
    imgCoverVideoView.setOnClickListener(null);
    imgCoverVideoView = null;
    btnIntroVideoView.setOnClickListener(null);
    btnIntroVideoView = null;
    btnFreeView.setOnClickListener(null);
    btnFreeView = null;
    btnLatestView.setOnClickListener(null);
    btnLatestView = null;
    btnCoursesView.setOnClickListener(null);
    btnCoursesView = null;
    btnPlaylistsView.setOnClickListener(null);
    btnPlaylistsView = null;
  }
}
