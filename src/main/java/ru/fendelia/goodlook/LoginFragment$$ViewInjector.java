/*
 * Fills LoginFragment's view fields from a layout and empties them again. inject looks up each id
 * through the ButterKnife Finder in the order the fields are declared, casts the view to the
 * field's type and assigns it. reset drops all nine references. LoginFragment reaches the pair
 * through ButterKnife.inject in onCreateView and ButterKnife.reset in onDestroyView.
 */
package ru.fendelia.goodlook;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

public class LoginFragment$$ViewInjector
{
    /**
     * source is whatever the Finder searches; here it is the root view passed from onCreateView. A
     * missing id aborts with IllegalStateException, leaving the fields assigned before it set and
     * the rest unchanged. A view of the wrong class fails with ClassCastException at its cast.
     */
    public static void inject(ButterKnife.Finder finder, final ru.fendelia.goodlook.LoginFragment target, Object source)
    {
        // One local is reused for every lookup; each result is checked and assigned before the
        // next findById overwrites it.
        View view;
        view = finder.findById(source, R.id.button_man);
        if (view == null)
        {
            throw new IllegalStateException("Required view with id '2131296383' for field 'mButtonMan' was not found. If this view is optional add '@Optional' annotation.");
        }
        target.mButtonMan = (Button) view;
        view = finder.findById(source, R.id.button_woman);
        if (view == null)
        {
            throw new IllegalStateException("Required view with id '2131296384' for field 'mButtonWoman' was not found. If this view is optional add '@Optional' annotation.");
        }
        target.mButtonWoman = (Button) view;
        view = finder.findById(source, R.id.button_facebook);
        if (view == null)
        {
            throw new IllegalStateException("Required view with id '2131296339' for field 'mFacebookButton' was not found. If this view is optional add '@Optional' annotation.");
        }
        target.mFacebookButton = (Button) view;
        view = finder.findById(source, R.id.button_skip);
        if (view == null)
        {
            throw new IllegalStateException("Required view with id '2131296381' for field 'mSkipButton' was not found. If this view is optional add '@Optional' annotation.");
        }
        target.mSkipButton = (Button) view;
        view = finder.findById(source, R.id.mark_man);
        if (view == null)
        {
            throw new IllegalStateException("Required view with id '2131296385' for field 'mMarkMan' was not found. If this view is optional add '@Optional' annotation.");
        }
        target.mMarkMan = (ImageView) view;
        view = finder.findById(source, R.id.mark_woman);
        if (view == null)
        {
            throw new IllegalStateException("Required view with id '2131296387' for field 'mMarkWoman' was not found. If this view is optional add '@Optional' annotation.");
        }
        target.mMarkWoman = (ImageView) view;
        view = finder.findById(source, R.id.progress_bar);
        if (view == null)
        {
            throw new IllegalStateException("Required view with id '2131296378' for field 'mProgressBar' was not found. If this view is optional add '@Optional' annotation.");
        }
        target.mProgressBar = (ProgressBar) view;
        view = finder.findById(source, R.id.login_page_0);
        if (view == null)
        {
            throw new IllegalStateException("Required view with id '2131296379' for field 'mPage0' was not found. If this view is optional add '@Optional' annotation.");
        }
        target.mPage0 = (RelativeLayout) view;
        view = finder.findById(source, R.id.login_page_1);
        if (view == null)
        {
            throw new IllegalStateException("Required view with id '2131296382' for field 'mPage1' was not found. If this view is optional add '@Optional' annotation.");
        }
        target.mPage1 = (RelativeLayout) view;
    }

    /**
     * Nulls every field that inject set, so once the view is destroyed the fragment holds no
     * views, and any later use of them fails with NullPointerException instead of touching a
     * discarded layout.
     */
    public static void reset(ru.fendelia.goodlook.LoginFragment target)
    {
        target.mButtonMan = null;
        target.mButtonWoman = null;
        target.mFacebookButton = null;
        target.mSkipButton = null;
        target.mMarkMan = null;
        target.mMarkWoman = null;
        target.mProgressBar = null;
        target.mPage0 = null;
        target.mPage1 = null;
    }
}
