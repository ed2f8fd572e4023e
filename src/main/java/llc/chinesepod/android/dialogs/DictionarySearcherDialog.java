/*
 * Shows a dictionary search dialog whose app bar opens with a circular reveal from a point passed
 * in the arguments, then hosts a DictionaryFragment in a child container. onViewCreated binds the
 * views, reads the keyword and the point, wires the input listeners, starts the reveal and puts
 * the keyword in the field. Once the reveal ends, a non-empty keyword loads the fragment with that
 * query and the field gets focus. Later searches from the keyboard either rerun the search in the
 * existing fragment or create it if none was loaded yet.
 */
package llc.chinesepod.android.dialogs;

import android.animation.Animator;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.appbar.AppBarLayout;

import llc.chinesepod.android.R;
import llc.chinesepod.android.fragments.DictionaryFragment;
import llc.chinesepod.android.utils.AppUtils;

/**
 * Acts as its own click listener; the clear icon forwards its taps here.
 */
public class DictionarySearcherDialog extends AppCompatDialogFragment implements View.OnClickListener {

    @BindView(R.id.screen)
    View screen;
    @BindView(R.id.dictionaryContainer)
    FrameLayout dictionaryContainer;
    @BindView(R.id.appbar)
    AppBarLayout appbar;
    @BindView(R.id.toolbarBanner)
    View toolbarbanner;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.inputField)
    AppCompatEditText inputField;
    @BindView(R.id.clearIcon)
    AppCompatImageView clearIcon;


    String keyword;
    /**
     * Only the first two entries are read, as the reveal center before it is clamped.
     */
    int[] location;
    /**
     * Stays null until loadDictionary runs; the search action checks it to choose between
     * rerunning a search and creating the fragment.
     */
    DictionaryFragment dictionaryFragment;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.dialog_dictionary_searcher, container, false);

        return root;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ButterKnife.bind(this, view);

        // The arguments must be present and "location" must hold at least two ints, or the lines
        // below throw.
        Bundle bundle = getArguments();
        keyword = bundle.getString("keyword");
        location = bundle.getIntArray("location");

        // Listeners are attached before the keyword is set, so the text watcher already sees it
        // and shows the clear icon when the keyword is non-empty.
        setupViews();

        revealAppbar(location[0], location[1]);

        inputField.setText(keyword);

        inputField.requestFocus();
        AppUtils.hideKeyboard(getActivity());
    }

    /**
     * Builds a new fragment on every call, hands it this dialog and the query, and swaps it into
     * the container. A RuntimeException from the transaction, such as an IllegalStateException
     * from committing after state is saved, is printed instead of crashing the dialog.
     */
    private void loadDictionary(String keyword) {
        try {
            dictionaryFragment = new DictionaryFragment();
            dictionaryFragment.setSearcherDialog(this);
            dictionaryFragment.setInitialQuery(keyword);

            // getChildFragmentManager throws while the dialog is not attached, so the transaction
            // is skipped then.
            if (!isAdded()) {
                return;
            }
            getChildFragmentManager().beginTransaction().replace(R.id.dictionaryContainer, dictionaryFragment).commit();

        } catch (RuntimeException e) {
            e.printStackTrace();
        }

    }

    private void focusInput() {
        // The field is made focusable in touch mode first so the focus request can take effect
        // after a touch.
        inputField.setFocusableInTouchMode(true);
        inputField.requestFocus();
    }

    private void setupViews() {
        inputField.setHint("Search Dictionary");

        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.toString().equals("")) {
                    // INVISIBLE keeps the icon's space in the layout, and the listener is removed
                    // so taps on the hidden icon do nothing.
                    clearIcon.setVisibility(View.INVISIBLE);
                    clearIcon.setOnClickListener(null);
                } else {
                    clearIcon.setVisibility(View.VISIBLE);
                    // Routes the tap to onClick, which clears the field when the id matches
                    // clearIcon.
                    clearIcon.setOnClickListener(v -> onClick(v));
                }
            }
        });

        inputField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // When no fragment exists yet, which is the case when the initial keyword was
                // empty, the fragment is loaded with the typed query.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // With a fragment present, its word, sentence and related-lesson results are
                    // cleared before the new query runs.
                    if (dictionaryFragment != null) {
                        dictionaryFragment.clearWords();
                        dictionaryFragment.clearSentences();
                        dictionaryFragment.clearRelatedLessons();
                        dictionaryFragment.runSearch(textView.getText().toString());

                        AppUtils.hideKeyboard(getActivity());
                    } else {
                        loadDictionary(textView.getText().toString());
                        AppUtils.hideKeyboard(getActivity());
                    }
                    // Returning true consumes the search action; other actions return false and
                    // keep their default handling.
                    return true;
                }
                return false;
            }
        });

        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_black_24);
        toolbar.setNavigationOnClickListener(view -> closeDialog(view));
    }

    private void closeDialog(View view) {
        dismiss();
    }

    /**
     * From Lollipop on, the reveal waits for a layout pass so the app bar has a real size. The
     * center is clamped into the bar: with a 1080 by 168 bar, cx = -20 and cy = 500 become x = 0
     * and y = 168. The circle grows from radius 0 to the bar's width over 325 ms.
     */
    private void revealAppbar(int cx, int cy) {
        // get the center for the clipping circle

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            appbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int x = cx, y = cy;
                    if (x < 0) {
                        x = 0;
                    }

                    if (x > appbar.getWidth()) {
                        x = appbar.getWidth();
                    }

                    if (y < 0) {
                        y = 0;
                    }

                    if (y > appbar.getHeight()) {
                        y = appbar.getHeight();
                    }

                    // create the animator for this view
                    Animator anim = ViewAnimationUtils.createCircularReveal(appbar, x, y, 0, appbar.getWidth());
                    anim.setInterpolator(new AccelerateDecelerateInterpolator());
                    anim.setDuration(325);

                    anim.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                            appbar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // A null or empty keyword skips loading here, so nothing is created
                            // until the user submits a search.
                            if (keyword != null && !keyword.equals("")) {
                                loadDictionary(keyword);
                            }

                            focusInput();
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
                    anim.start();

                    // Removing the listener after the first layout keeps later layout passes from
                    // starting the reveal again.
                    appbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        } else {
            // Older versions skip the animation and do the same show, load and focus steps at
            // once.
            appbar.setVisibility(View.VISIBLE);
            if (keyword != null && !keyword.equals("")) {
                loadDictionary(keyword);
            }

            focusInput();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.clearIcon:
                inputField.setText("");
                break;

            default:
                break;
        }
    }
}
