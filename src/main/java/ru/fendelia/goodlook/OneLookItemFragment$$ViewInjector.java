/*
 * Binds the want, like and share buttons from the inflated view to the fragment's fields. It
 * throws IllegalStateException when any of them is absent, so the fragment's layout must contain
 * all three ids. The fragment calls this through ButterKnife.inject in onCreateView and calls
 * reset through ButterKnife.reset in onDestroyView.
 */
package ru.fendelia.goodlook;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;

public class OneLookItemFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final ru.fendelia.goodlook.OneLookItemFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.button_want);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131296374' for field 'mWantButton' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mWantButton = (Button) view;
    view = finder.findById(source, R.id.button_like);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131296376' for field 'mLikeButton' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mLikeButton = (Button) view;
    view = finder.findById(source, R.id.button_share);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131296375' for field 'mShareButton' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mShareButton = (Button) view;
  }

  /**
   * Nulling the fields drops the fragment's references to the destroyed view; the like callbacks
   * check for this null.
   */
  public static void reset(ru.fendelia.goodlook.OneLookItemFragment target) {
    target.mWantButton = null;
    target.mLikeButton = null;
    target.mShareButton = null;
  }
}
