/*
 * Runs the sign-in screen. The first page offers Facebook login or skipping, and the second page
 * lets the user choose a gender, which is stored in Settings under "pref_key_gender". The fragment
 * registers itself with the User singleton as a login listener, starts login through it, and
 * reacts in userLoginFinished. When "pref_key_was_first_run" is already set, both pages are
 * bypassed: the token is checked or login is restarted, and MainActivity opens. The done button
 * either sends a changed gender to the profile, checks the token, or goes straight to
 * MainActivity, which then replaces this screen.
 */
package ru.fendelia.goodlook;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;

import ru.fendelia.goodlook.common.Settings;
import ru.fendelia.goodlook.data.User;

public class LoginFragment extends Fragment implements User.UserLoginListener
{
    @InjectView(R.id.button_man)
    Button mButtonMan;
    @InjectView(R.id.button_woman)
    Button mButtonWoman;
    @InjectView(R.id.button_facebook)
    Button mFacebookButton;
    @InjectView(R.id.button_skip)
    Button mSkipButton;
    @InjectView(R.id.mark_man)
    ImageView mMarkMan;
    @InjectView(R.id.mark_woman)
    ImageView mMarkWoman;
    @InjectView(R.id.progress_bar)
    ProgressBar mProgressBar;
    @InjectView(R.id.login_page_0)
    RelativeLayout mPage0;
    @InjectView(R.id.login_page_1)
    RelativeLayout mPage1;

    /**
     * Index of the visible page, 0 or 1 as set by goToPage; getCanGoBack reports true while it is
     * above 0.
     */
    private int mPage = 0;
    /**
     * Copied from settings in onCreateView. True means MainActivity already stored the flag on an
     * earlier launch, and it selects the automatic login path both in onCreateView and in
     * userLoginFinished.
     */
    private boolean mWasFirstRun;
    /**
     * Gender stored at the moment a login finished with a logged-in user. The done button compares
     * the current choice against it to decide whether the profile needs updating. It stays true
     * until userLoginFinished overwrites it.
     */
    private boolean mIsOriginalMan = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_login, container);
        // Binds the nine annotated view fields; they stay set until ButterKnife.reset runs in
        // onDestroyView.
        ButterKnife.inject(this, rootView);

        View.OnClickListener sexButtonListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The tags are boxed Integers set below, so equals(1) matches only the man button;
                // every other tag stores "woman".
                if (v.getTag().equals(1)) {
                    Settings.putString("pref_key_gender", "man");
                }
                else {
                    Settings.putString("pref_key_gender", "woman");
                }

                // Repaints both buttons from the stored value, not from which button was clicked.
                updateSexButtons();
            }
        };

        // The tags tell the shared listener which button it was called for.
        mButtonMan.setTag(1);
        mButtonWoman.setTag(0);
        mButtonMan.setOnClickListener(sexButtonListener);
        mButtonWoman.setOnClickListener(sexButtonListener);

        mMarkMan.setColorFilter(getResources().getColor(R.color.brand_blue));
        mMarkWoman.setColorFilter(getResources().getColor(R.color.brand_blue));

        mFacebookButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The spinner stays visible until userLoginFinished hides it or the screen is
                // left.
                mProgressBar.setVisibility(View.VISIBLE);

                User user = User.getInstance();
                user.setAuthWithFacebook(true);
                user.login();
            }
        });

        mSkipButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                goToPage(1);
            }
        });

        mWasFirstRun = Settings.getBoolean("pref_key_was_first_run");

        if (rootView != null) {
            View btn = rootView.findViewById(R.id.button_done);
            btn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Set whenever an asynchronous call is started, so the screen waits for its
                    // callback instead of leaving at once.
                    boolean shouldUpdateProfile = false;
                    final User user = User.getInstance();
                    if (user.isLoggedIn()) {
                        boolean isManSelected = Settings.getString("pref_key_gender").equals("man");
                        // Example: login found "man", so mIsOriginalMan is true. Tapping the woman
                        // button stores "woman", so isManSelected is false, the two values differ,
                        // and "sex" is sent as "female".
                        boolean isSexChanged = mIsOriginalMan != isManSelected;

                        if (isSexChanged) {
                            shouldUpdateProfile = true;
                            String sex = isManSelected ? "male" : "female";
                            user.updateProfile(new User.CompletionHandler() {
                                @Override
                                public void onComplete(boolean succeeded)
                                {
                                    // Opens MainActivity whether or not the update succeeded.
                                    startActivity(new Intent(getActivity(), MainActivity.class));
                                    getActivity().finish();
                                }
                            }, "sex", sex);
                        }
                    }
                    else {
                        shouldUpdateProfile = true;
                        // Without a logged-in user the token is checked, and the screen is left
                        // only if that check succeeds.
                        user.checkToken(new User.CompletionHandler() {
                            @Override
                            public void onComplete(boolean succeeded)
                            {
                                if (succeeded) {
                                    startActivity(new Intent(getActivity(), MainActivity.class));
                                    getActivity().finish();
                                }
                            }
                        });
                    }

                    // While a callback is pending, page 1 is hidden and page 0 shows with only the
                    // progress bar.
                    if (shouldUpdateProfile) {
                        mProgressBar.setVisibility(View.VISIBLE);

                        mPage1.setVisibility(View.GONE);
                        mFacebookButton.setVisibility(View.GONE);
                        mSkipButton.setVisibility(View.GONE);
                        mPage0.setVisibility(View.VISIBLE);
                    }
                    else {
                        // Logged in with an unchanged gender: there is nothing to send, so
                        // MainActivity opens right away.
                        startActivity(new Intent(getActivity(), MainActivity.class));
                        getActivity().finish();
                    }
                }
            });
        }

        // Registered before any login() call below so the result reaches userLoginFinished; it is
        // removed again in onDestroyView.
        User.getInstance().addLoginListener(this);

        // Repeat launch: the choices are hidden and the stored session is reused. A valid token
        // goes straight on; a renewed or rejected token, and login() when there is no login or no
        // token, end in userLoginFinished.
        if (mWasFirstRun) {
            mProgressBar.setVisibility(View.VISIBLE);
            mFacebookButton.setVisibility(View.GONE);
            mSkipButton.setVisibility(View.GONE);

            final User user = User.getInstance();
            if (user.isLoggedIn()) {
                user.checkToken(new User.CompletionHandler() {
                    @Override
                    public void onComplete(boolean succeeded)
                    {
                        // A renewed or rejected token reaches userLoginFinished first, which has
                        // opened MainActivity already.
                        if (!isAdded() || getActivity().isFinishing()) {
                            return;
                        }
                        if (succeeded) {
                            startActivity(new Intent(getActivity(), MainActivity.class));
                            getActivity().finish();
                        }
                        else {
                            user.login();
                        }
                    }
                });
            }
            else {
                user.login();
            }
        }

        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Unregistered before ButterKnife.reset nulls the views, so a later login result no longer
        // calls userLoginFinished, which touches those views.
        User.getInstance().removeLoginListener(this);
        ButterKnife.reset(this);
    }

    /**
     * Switches between the two layouts, and page 1 first repaints the gender buttons. Any other
     * value changes no visibility but is still stored in mPage.
     */
    public void goToPage(int page)
    {
        if (page == 0) {
            mPage0.setVisibility(View.VISIBLE);
            mPage1.setVisibility(View.GONE);
        }
        else if (page == 1) {
            updateSexButtons();
            mPage0.setVisibility(View.GONE);
            mPage1.setVisibility(View.VISIBLE);
        }

        mPage = page;
    }

    public boolean getCanGoBack()
    {
        return mPage > 0;
    }

    /**
     * Called by User once a login attempt ends, whether it succeeded or not.
     */
    @Override
    public void userLoginFinished()
    {
        // On the automatic path MainActivity opens regardless of the outcome.
        if (mWasFirstRun) {
            startActivity(new Intent(getActivity(), MainActivity.class));
            getActivity().finish();
        }
        else {
            if (User.getInstance().isLoggedIn()) {
                mProgressBar.setVisibility(View.GONE);

                // Records the baseline for the change check in the done button.
                mIsOriginalMan = Settings.getString("pref_key_gender").equals("man");

                // The Facebook button turns into a disabled "connected" label, and skip becomes
                // "continue", before moving to page 1.
                mFacebookButton.setEnabled(false);
                mFacebookButton.setText(R.string.button_connected_facebook);
                mFacebookButton.setBackgroundResource(R.drawable.white_button_inverted);
                mFacebookButton.setTextColor(getResources().getColorStateList(R.color.blue_button_text_color));

                mSkipButton.setText(R.string.button_continue);

                goToPage(1);
            }
            else {
                // Not logged in: restores the controls that were hidden while the attempt ran.
                mProgressBar.setVisibility(View.GONE);
                mFacebookButton.setVisibility(View.VISIBLE);
                mSkipButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateSexButtons()
    {
        // getView is null when no view exists, and in that case nothing is painted.
        View rootView = getView();
        if (rootView != null) {
            // Any stored value other than "man" highlights the woman button.
            boolean isMan = Settings.getString("pref_key_gender").equals("man");

            if (isMan) {
                // The selected button gets the inverted background, the matching text color and
                // its visible mark; the other button gets the plain style and its mark is hidden.
                mButtonMan.setBackgroundResource(R.drawable.white_button_inverted);
                mButtonMan.setTextColor(getResources().getColorStateList(R.color.blue_button_text_color));
                mMarkMan.setVisibility(View.VISIBLE);

                mButtonWoman.setBackgroundResource(R.drawable.white_button);
                mButtonWoman.setTextColor(getResources().getColorStateList(R.color.blue_button_text_color_inverted));
                mMarkWoman.setVisibility(View.GONE);
            }
            else {
                mButtonMan.setBackgroundResource(R.drawable.white_button);
                mButtonMan.setTextColor(getResources().getColorStateList(R.color.blue_button_text_color_inverted));
                mMarkMan.setVisibility(View.GONE);

                mButtonWoman.setBackgroundResource(R.drawable.white_button_inverted);
                mButtonWoman.setTextColor(getResources().getColorStateList(R.color.blue_button_text_color));
                mMarkWoman.setVisibility(View.VISIBLE);
            }
        }
    }
}
