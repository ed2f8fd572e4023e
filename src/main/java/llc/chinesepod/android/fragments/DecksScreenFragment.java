/*
 * Shows the user's flashcard decks in a two-column grid, either from the local deck tables when
 * downloaded-only mode is on or from the ChinesePod API otherwise. The online path fetches the
 * deck list, then each deck's words one request at a time, then the full word list, and mirrors it
 * all into the DeckDB and DeckWordDB tables before building the adapter. The field decks holds the
 * beans the grid shows, so item clicks, renames and deletes all index into it by adapter position.
 * onViewCreated must run before onResume, which reloads decks on every resume, because loading
 * reads daoSession and the bound views.
 */
package llc.chinesepod.android.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import de.greenrobot.event.EventBus;

import okhttp3.ResponseBody;

import retrofit2.Response;

import llc.chinesepod.android.widgets.ItemClickListener;

import app.ui.lessons.SignupAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import llc.chinesepod.android.R;
import llc.chinesepod.android.activities.DeckActivity;
import llc.chinesepod.android.adapter.DecksAdapter;
import llc.chinesepod.android.adapter.ElementErrorAdapter;
import llc.chinesepod.android.api.ChinesePodAPIController;
import llc.chinesepod.android.db.DaoSession;
import llc.chinesepod.android.db.DeckDBDao;
import llc.chinesepod.android.db.DeckWordDBDao;
import llc.chinesepod.android.db.model.DeckDB;
import llc.chinesepod.android.db.model.DeckWordDB;
import llc.chinesepod.android.events.OfflineEvent;
import llc.chinesepod.android.models.chinesepod.decks.Deck;
import llc.chinesepod.android.models.chinesepod.decks.DecksScreenBean;
import llc.chinesepod.android.models.chinesepod.decks.RenameDeckResponse;
import llc.chinesepod.android.models.chinesepod.decks.Word;
import llc.chinesepod.android.models.chinesepod.decks.Words;
import llc.chinesepod.android.utils.LayoutHelper;
import llc.chinesepod.android.utils.ConnectivityDialogs;
import llc.chinesepod.android.utils.LoggerKt;
import llc.chinesepod.android.utils.AppUtils;
import llc.chinesepod.android.utils.NavigationKt;
import llc.chinesepod.android.utils.UserPreferences;

public class DecksScreenFragment extends BaseFragment {

    @BindView(R.id.recyclerview)
    RecyclerView recyclerView;
    @BindView(R.id.img_offline)
    ImageView img_offline;
    @BindView(R.id.toolbar_deck)
    Toolbar toolbar;
    @BindView(R.id.fragment_decks)
    CoordinatorLayout contentView;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    /**
     * Beans in grid order, so a click position is a direct index; replaced wholesale by loadDecks
     * and showDecks.
     */
    List<DecksScreenBean> decks;
    DaoSession daoSession;
    DecksAdapter adapter;
    private SignupAdapter placeholderAdapter;
    /**
     * Kept so the rename request's error and completion callbacks can dismiss the rename dialog.
     */
    AlertDialog dialog;
    /**
     * Collects the deck-list, delete and rename subscriptions so onDestroy can cancel them
     * together.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    //region Menu
    Toolbar.OnMenuItemClickListener menuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Returns true only for the four handled ids; any other item is reported as unhandled.
            switch ( item.getItemId() ) {
                case R.id.setting:
                    NavigationKt.openPreferences(getContext());
                    return true;
                case R.id.login_signup:
                    NavigationKt.openAccountDefault(getContext());
                    return true;
                case R.id.about:
                	NavigationKt.openAbout(getContext());
                    return true;
                case R.id.help_feedback:
                	NavigationKt.openHelp(getContext());
                    return true;
                default:
                    return false;
            }
        }
    };
    //endregion Menu

    ItemClickListener itemClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            // The overflow button opens the rename/delete popup and the card body opens the deck,
            // both using position as an index into decks.
            switch (view.getId()) {
                case R.id.overflow:
                    showOverflowMenu(view, position);
                    break;
                case R.id.card:
                    // The bean is serialized to JSON with Gson and handed to DeckActivity under
                    // the "deck" extra.
                    String deck = new Gson().toJson(decks.get(position));
                    Intent intent = new Intent(getContext(), DeckActivity.class);
                    intent.putExtra("deck", deck);
                    startActivity(intent);
                    break;
            }
        }
    };



	/**
	 * Deletes by server id: a synced row is deleted on the server first and locally only after a
	 * successful response, while an unsynced row is deleted locally at once. If no local row has
	 * that id nothing happens. Each path removes the deck's words, then the row, then the bean at
	 * position.
	 */
	private void deleteDeck2(int deckid, int position, DecksScreenBean bean) {


		List<DeckDB> result = app.getDaoSession().getDeckDBDao().queryBuilder()
				.where(DeckDBDao.Properties.Id.eq(deckid)).list();

		if (result.size() == 0)
			return;

		DeckDB deckItem = result.get(0);
		if (deckItem.getSynced()) {
			ChinesePodAPIController controller = new ChinesePodAPIController();
			disposables.add(controller.getCP().deleteDeck(deckid)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(
							new Consumer<Response<ResponseBody>>() {
								@Override
								public void accept(Response<ResponseBody> response) throws Exception {
									// Local data changes only on a successful status; an error
									// status leaves the deck in place without a message.
									if (response.isSuccessful()) {
										deleteDeckWords(result.get(0));
										app.getDaoSession().getDeckDBDao().delete(result.get(0));
										decks.remove(position);
										adapter.notifyDataSetChanged();
									}
								}
							},
							new Consumer<Throwable>() {
								@Override
								public void accept(Throwable throwable) throws Exception {
									// A failed request is only logged and the deck stays listed.
									LoggerKt.printLog(new Exception(), Log.ERROR, "", "");
								}
							},
							new Action() {
								@Override
								public void run() throws Exception {

								}
							}));

		} else {
			deleteDeckWords(result.get(0));
			app.getDaoSession().getDeckDBDao().delete(result.get(0));
			decks.remove(position);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Deck words point to their deck through its local id stored as a string, so the match
	 * converts getLocalId the same way.
	 */
	private void deleteDeckWords(DeckDB deckItem) {
		if (deckItem == null) return;

		List<DeckWordDB> results = app.getDaoSession().getDeckWordDBDao().queryBuilder()
				.where(DeckWordDBDao.Properties.DeckLocalId.eq(String.valueOf(deckItem.getLocalId())))
				.list();

		app.getDaoSession().getDeckWordDBDao().deleteInTx(results);
	}

	/**
	 * Mirrors a fresh server fetch into the local tables. The three lists must be index-aligned:
	 * entry i of wordsList holds the words of bean i and deck i, with the All Deck at index 0. It
	 * upserts each deck row with counts taken from its Words, replaces each deck's words, then
	 * drops local decks the server no longer returns.
	 */
	private void syncDecks(ArrayList<DecksScreenBean> decksScreenBeans, ArrayList< Deck > deckList, List< Words > wordsList) {
		for (int i = 0; i < decksScreenBeans.size(); i++) {
			DecksScreenBean decksScreenBean = decksScreenBeans.get(i);
			// These overwrite the counts set in showDecks, and since the adapter shares these bean
			// objects the grid shows them.
			decksScreenBean.setReviewed_count(wordsList.get(i).getReviewed_count());
			decksScreenBean.setCount(wordsList.get(i).getTotal());
			DeckDB deckDatabase = new DeckDB(decksScreenBean, true);

			List<DeckDB> deckItems = daoSession.getDeckDBDao().queryBuilder().where(DeckDBDao.Properties.Id.eq(decksScreenBean.getId())).list();
			// An existing row is updated in place, so its local id, which its deck words refer to,
			// does not change.
			if (!deckItems.isEmpty()) {
				deckItems.get(0).update(deckDatabase, true);
				daoSession.getDeckDBDao().update(deckItems.get(0));
			} else {
				daoSession.getDeckDBDao().insertOrReplace(deckDatabase);
			}
		}

		// map server deck id -> local DB row
		HashMap<String, DeckDB> deckIdToDb = new HashMap<>();
		// Built after the upserts so newly inserted decks also have a local id to stamp onto their
		// words.
		for (DeckDB d : daoSession.getDeckDBDao().loadAll()) {
			if (d.getId() != null) {
				deckIdToDb.put(d.getId(), d);
			}
		}
		// Bounded by both sizes, so a shorter words list ends the loop instead of throwing; decks
		// without a server id are skipped.
		for (int i = 0; i < deckList.size() && i < wordsList.size(); i++) {
			Deck deckItem = deckList.get(i);
			String deckServerId = deckItem.getId();
			if (deckServerId == null) continue;

			DeckDB localDeck = deckIdToDb.get(deckServerId);
			// Null when no row has this server id; the words are then stored with only the server
			// id.
			String deckLocalId = localDeck != null ? String.valueOf(localDeck.getLocalId()) : null;

			// The All Deck stores its vocabulary list while regular decks store their words list.
			List<Word> wordsToInsert = selectWords(deckItem.getTag(), wordsList.get(i));

			// delete old deck words for this deck
			List<DeckWordDB> results = daoSession.getDeckWordDBDao().queryBuilder()
					.where(DeckWordDBDao.Properties.DeckServerId.eq(deckServerId))
					.list();
			// Old words are matched by server id here, whereas single-deck deletion matches by
			// local id.
			daoSession.getDeckWordDBDao().deleteInTx(results);

			// insert deck words for this deck
			if (wordsToInsert != null) {
				for (Word word : wordsToInsert) {
					DeckWordDB deckWordDB = new DeckWordDB();
					deckWordDB.setDeckLocalId(deckLocalId);
					deckWordDB.setDeckServerId(deckServerId);
					deckWordDB.setWordServerId(word.getId());
					deckWordDB.setUser_vocabulary_id(word.getUser_vocabulary_id());
					deckWordDB.setLast_test_date(word.getLast_test_date());
					deckWordDB.setVcid(word.getVcid());
					// Both the word server id and uvid take word.getId().
					deckWordDB.setUvid(word.getId());
					deckWordDB.setV3Id(word.getV3_id());
					deckWordDB.setAudio(word.getAudio());
					deckWordDB.setTag(word.getTag());
					deckWordDB.setTarget(word.getTarget());
					deckWordDB.setPinyin(word.getPinyin());
					deckWordDB.setSource(word.getSource());
					deckWordDB.setSourceT(word.getSource_t());
					deckWordDB.setNewCount(word.getNew_count());
					deckWordDB.setReviewed(word.getReviewed());
					deckWordDB.setProgress(word.getProgress());
					deckWordDB.setLearned(word.getLearned());
					deckWordDB.setMastered(word.getMastered());
					deckWordDB.setAudioUrlCN(word.getAudioUrlCN());
					deckWordDB.setEn(word.getEn());
					// Marked synced because these rows come straight from the server response.
					deckWordDB.setSynced(true);

					daoSession.getDeckWordDBDao().insertOrReplace(deckWordDB);
				}
			}
		}

		//delete decks
		HashSet<String> serverDeckIds = new HashSet<>();
		// Ids just returned by the server, including the All Deck id "-1" when it was added.
		for (DecksScreenBean b : decksScreenBeans) {
			if (b.getId() != null) {
				serverDeckIds.add(b.getId());
			}
		}
		for (DeckDB d : daoSession.getDeckDBDao().loadAll()) {
			// Rows without a server id are never removed here, so decks that exist only locally
			// survive a sync.
			if (d.getId() != null && !serverDeckIds.contains(d.getId())) {
				List<DeckWordDB> deckWordsToDelete = daoSession.getDeckWordDBDao().queryBuilder()
						.where(DeckWordDBDao.Properties.DeckLocalId.eq(String.valueOf(d.getLocalId())))
						.list();
				daoSession.getDeckWordDBDao().deleteInTx(deckWordsToDelete);
				daoSession.getDeckDBDao().delete(d);
			}
		}
	}

	/**
	 * Runs once every deck's words have arrived, with deckList and the words list in fetch order.
	 * It builds one bean per deck, sums review and word counts, and prepends a synthetic All Deck
	 * with id "-1" before fetching the full word list. For example, decks with (count 10, for
	 * review 3) and (count 5, for review 1) give an All Deck bean with count 2, review total 4 and
	 * word total 15.
	 */
	private void showDecks(ArrayList deckList, ArrayList decksScreenBeans, ArrayList wordsList, ChinesePodAPIController nChinesePodController, ArrayList allWordsList) throws Exception {
		// With no decks a single-column message replaces the grid and nothing is stored.
		if (deckList.isEmpty()) {
			Log.d("DeckWord", "No decks found.");
			recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
			recyclerView.setAdapter(new ElementErrorAdapter(getContext(), "No decks found", -1));
			hideProgress();
			return;
		}
        decksScreenBeans.clear();

		int toReviewTotals = 0;
		int totalTagsAmount = 0;
		for ( Object decko: deckList) {
            Deck deck = (Deck) decko;
			// The deck count is passed twice and the fifth argument starts at 0; syncDecks later
			// overwrites the reviewed and total counts from the words responses.
			DecksScreenBean decksScreenBean = new DecksScreenBean(deck.getId(), deck.getTag(), deck.getVolume(), deck.getCount(), 0, deck.getForReview(), deck.getCount());
			toReviewTotals = toReviewTotals + deck.getForReview();
			totalTagsAmount = totalTagsAmount + deck.getCount();
			decksScreenBeans.add(decksScreenBean);
		}

		//Adding to deck list  - All Decks
		if (!wordsList.isEmpty()) {
			Deck allDecks = new Deck("-1", "All Deck", 0);
			allDecks.setCount(wordsList.size());
			allDecks.setForReview(0);
			// Inserted at index 0 in both deckList and the beans to line up with the full word
			// list that onAllWordsLoaded puts at index 0.
			deckList.add(0, allDecks);
			decksScreenBeans.add(0, new DecksScreenBean(allDecks.getId(), allDecks.getTag(), allDecks.getVolume(), allDecks.getCount(), 0, toReviewTotals, totalTagsAmount));
		}
		decks = decksScreenBeans;
        // decks now refers to the new beans, but the grid is only rebuilt once the full word list
        // arrives.
        fetchAllWords(nChinesePodController, decksScreenBeans, deckList, allWordsList);
	}

	/**
	 * Turns the server's deck list into one emission per deck; a null or empty list becomes an
	 * error that reaches onDecksError.
	 */
	private static ObservableSource<Deck> toDecksSource(List<Deck> decks) throws Exception {
		if (decks == null || decks.isEmpty()) {
			Log.d("DeckWord", "No decks returned.");
			return Observable.error(new Throwable("No decks found"));
		}
		return Observable.fromIterable(decks);
	}

	/**
	 * Runs inside concatMap, which subscribes to one words request at a time in deck order, so
	 * appending to deckList here keeps deck i paired with the i-th Words emitted. A deck tagged
	 * "All Deck" fetches the full word list instead of review words.
	 */
	private static ObservableSource<Words> fetchWordsForDeck(ArrayList deckList, ChinesePodAPIController apiController, Object deckItem) throws Exception {
		Log.d("DeckWord", "concatMap");
		Deck deck = (Deck) deckItem;
		deckList.add(deck);
		if (deck.getTag().equals("All Deck")) {
			return apiController.getCP().getAllWords();
		}
		return apiController.getCP().getReviewWords(deck.getId(), true);
	}

	/**
	 * Both lists receive the same Words; onAllWordsLoaded later prepends the full list to one of
	 * them.
	 */
	private static void collectWords(ArrayList wordsList, ArrayList allWordsList, Words words) throws Exception {
		Log.d("DeckWord", "onNext()");
		wordsList.add(words);
		allWordsList.add(words);
	}

	/**
	 * A failure of the deck list or of any per-deck request ends the whole chain here, so nothing
	 * is shown or stored.
	 */
	private void onDecksError(Throwable throwable) throws Exception {
		Log.e("DeckWord", "Error: " + throwable.getMessage());
		ConnectivityDialogs.showListError(getContext(), recyclerView, "decks", throwable);
		hideProgress();
	}

	private List<Word> selectWords(String tag, Words w) {
        if (tag.equals("All Deck")) {
            return w.getVocabulary();
        } else {
            return w.getWords();
        }
    }

    /**
     * Called from onResume for accounts allowed to see decks. In downloaded-only mode it shows
     * stored decks with no network call; with no stored decks the progress bar stays visible and
     * the grid is unchanged. Online, it chains the deck-list and per-deck words requests and
     * passes the collected lists to showDecks on completion.
     */
    private void loadDecks() {
        showProgress();
        ChinesePodAPIController apiController = new ChinesePodAPIController();
        ArrayList deckList = new ArrayList();
		ArrayList allWordsList = new ArrayList();
		ArrayList wordsList = new ArrayList();
        ArrayList decksScreenBeans = new ArrayList();

        List<DeckDB> deckDatabases = daoSession.getDeckDBDao().loadAll();
        if ( app.appComponent.isDownloadedOnly() ){
            if(!deckDatabases.isEmpty()){
                for (DeckDB deckDatabase : deckDatabases) {
                    decksScreenBeans.add(new DecksScreenBean(deckDatabase));
                }
                this.decks = decksScreenBeans;
                adapter = new DecksAdapter(getContext(), this.decks, itemClickListener);
                recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
                recyclerView.setAdapter(adapter);
                hideProgress();
            }
        } else {
			// Both words lists hold the same Words in the same order at completion; the one passed
			// last is the one that later receives the full word list at index 0.
			disposables.add(apiController.getCP().getDecks2()
					.flatMap(decks -> toDecksSource(decks))
					.concatMap(deckItem -> fetchWordsForDeck(deckList, apiController, deckItem))
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(
							words -> collectWords(wordsList, allWordsList, words),
							throwable -> onDecksError(throwable),
							() -> showDecks(deckList, decksScreenBeans, allWordsList, apiController, wordsList)));

        }
    }

    private void hideProgress(){
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Signed-in or guest users get the deck menu and others only the about menu; the overflow icon
     * becomes a 24dp red menu icon.
     */
    private void setupToolbar(){
        if ( app.appComponent.isSignedInOrGuest() ){
            toolbar.inflateMenu(R.menu.deck_menu);
        } else {
            toolbar.inflateMenu(R.menu.about_menu);
        }
        toolbar.setTitle("");
        toolbar.setSubtitle("");
        IconicsDrawable overflow = new IconicsDrawable(getContext())
                .icon(GoogleMaterial.Icon.gmd_menu)
                .color( getResources().getColor(R.color.red))
                .sizeDp(24);
        toolbar.setOverflowIcon(overflow);
        toolbar.setOnMenuItemClickListener(menuItemClickListener);
    }

    /**
     * Last step of the online load: success stores everything and builds the grid, failure shows
     * the list error view.
     */
    private void fetchAllWords(ChinesePodAPIController nChinesePodController, ArrayList decksScreenBeans, ArrayList deckList, ArrayList wordsList) {
        nChinesePodController.getCP().getAllWords()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        allWords -> onAllWordsLoaded(wordsList, decksScreenBeans, deckList, allWords),
                        throwable -> onAllWordsError(throwable));
    }

	private void onAllWordsError(Throwable throwable) throws Exception {
		Log.e("DeckWord", "Error: " + throwable.getMessage());
		ConnectivityDialogs.showListError(getContext(), recyclerView, "decks", throwable);
		hideProgress();
	}

	/**
	 * Prepending the full list aligns the words list with beans and deckList, whose index 0 is the
	 * All Deck; syncDecks depends on that alignment.
	 */
	private void onAllWordsLoaded(ArrayList wordsList, ArrayList decksScreenBeans, ArrayList deckList, Words words) throws Exception {
		Log.d("DeckWord", "onNext()");
		wordsList.add(0, words);
		syncDecks(decksScreenBeans, deckList, wordsList);
		// A new adapter and grid manager are set on each load, and the adapter also receives the
		// words list.
		adapter = new DecksAdapter(getContext(), decksScreenBeans, itemClickListener);
		recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
		recyclerView.setAdapter(adapter);
		adapter.updateWords(wordsList);
		hideProgress();
	}

    /**
     * The message is followed by the quoted tag, so "Delete the deck" with tag HSK 1 reads: Delete
     * the deck 'HSK 1'?
     */
    private void confirmDelete(String message, DecksScreenBean decksScreenBean, int position) {
        new AlertDialog.Builder(getContext())
                .setTitle(null)
                .setMessage(message + " '" + decksScreenBean.getTag() + "'?")
				.setNegativeButton("Cancel", (dialog, which) -> dismissDialog(dialog, which))
                .setPositiveButton("Delete", (dialog, which) -> onDeleteConfirmed(decksScreenBean, position, dialog, which))
                .show();
    }

	/**
	 * Integer.valueOf throws on a missing or non-numeric id; the catch only prints it, so the deck
	 * stays.
	 */
	private void onDeleteConfirmed(DecksScreenBean decksScreenBean, int position, DialogInterface dialog, int which) {
		try {
			deleteDeck2(Integer.valueOf(decksScreenBean.getId()), position, decksScreenBean);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void dismissDialog(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

    /**
     * Prefills the editor with the current tag and keeps the created dialog in the dialog field
     * for renameDeck2's callbacks.
     */
    private void showRenameDialog(DecksScreenBean decksScreenBean, int position) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
		alertDialog.setTitle("Edit Deck");
		View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_deck_editor, null);

		AppCompatEditText input = view.findViewById(R.id.deckTitle);
		input.setText(decksScreenBean.getTag());
		alertDialog.setView(view);
		alertDialog.setPositiveButton("OK", (dialog, which) -> onRenameConfirmed(decksScreenBean, input, position, dialog, which));
		alertDialog.setNegativeButton("Cancel", (dialog, which) -> dismissEditor(dialog, which));

		dialog = alertDialog.create();
		dialog.show();

    }

	/**
	 * As with deletion, an id that Integer.valueOf cannot parse is only printed and the tag stays
	 * unchanged.
	 */
	private void onRenameConfirmed(DecksScreenBean decksScreenBean, AppCompatEditText input, int position, DialogInterface dialog, int which) {
		try {
			renameDeck2(Integer.valueOf(decksScreenBean.getId()), input.getText().toString(), position);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void dismissEditor(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	/**
	 * Renames by server id with the same split as deleteDeck2: synced decks are renamed on the
	 * server first and locally only after success, unsynced ones locally at once.
	 */
	private void renameDeck2(int deckid, String deckTag, int position) {

		// query for deck Name
		List<DeckDB> result = app.getDaoSession().getDeckDBDao().queryBuilder()
				.where(DeckDBDao.Properties.Id.eq(deckid)).list();

		if (result.size() == 0)
			return;

		// if synced, do API call, else just change name in query
		if (result.get(0).getSynced()) {
			ChinesePodAPIController controller = new ChinesePodAPIController();
			disposables.add(controller.getCP().renameDeck(String.valueOf(deckid), deckTag)
							.subscribeOn(Schedulers.io())
							.observeOn(AndroidSchedulers.mainThread())
							.subscribe(
									new Consumer<Response<RenameDeckResponse>>() {
										@Override
										public void accept(Response<RenameDeckResponse> response) throws Exception {
											// The bean is updated first, then the row is queried
											// again so the tag is written to its current state.
											if (response.isSuccessful()) {
												decks.get(position).setTag(deckTag);
												adapter.notifyDataSetChanged();
												List<DeckDB> result = app.getDaoSession().
														getDeckDBDao().queryBuilder()
														.where(DeckDBDao.Properties.Id.eq(deckid)).list();
												if (result.size() == 0) return;
												result.get(0).setTag(deckTag);
												app.getDaoSession().getDeckDBDao().update(result.get(0));
											}
										}
									},
									new Consumer<Throwable>() {
										@Override
										public void accept(Throwable throwable) throws Exception {
											// On failure a toast is shown and no local tag
											// changes.
											AppUtils.showErrorToast(getActivity(), "Edit Deck Failed");
											if (dialog.isShowing())
												dialog.dismiss();
										}
									},
									new Action() {
										@Override
										public void run() throws Exception {
											// Completion also closes the dialog after a successful
											// response.
											if (dialog.isShowing())
												dialog.dismiss();
										}
									}));
		} else {
			result.get(0).setTag(deckTag);
			app.getDaoSession().getDeckDBDao().update(result.get(0));
			decks.get(position).setTag(deckTag);
			adapter.notifyDataSetChanged();
		}
	}

    /**
     * Both actions read decks at the position captured when the overflow was tapped.
     */
    private void showOverflowMenu(View view, int position) {
        PopupMenu popupMenu = new PopupMenu(getContext(), view);
        popupMenu.getMenuInflater().inflate(R.menu.deck_item_menu, popupMenu.getMenu());
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.rename:
                        showRenameDialog(decks.get(position), position);
                        break;
                    case R.id.delete:
                        confirmDelete("Delete the deck", decks.get(position), position);
                        break;
                }
                return true;
            }
        });
    }

    private void showProgress(){
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Single-column layout for the signup placeholder and the upgrade message;
     * setMaxRecycledViews(0, 0) keeps no spare views of type 0, so those rows are re-created
     * rather than reused.
     */
    private void setAdapterWithLayout(RecyclerView.Adapter adapter){
        final LinearLayoutManager layoutMGR =  new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutMGR);
        DefaultItemAnimator animator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(animator);
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
        recyclerView.setAdapter(adapter);
    }

    @OnClick(R.id.img_offline)
    public void onClick(View v){
        switch ( v.getId() ){
            case R.id.img_offline:
                int status = app.appComponent.getAccountType();
                // Account types 7 and 0 cannot toggle the mode and get a toast instead.
                if ( status ==  7 || status == 0 ) {
                    Toast.makeText(getContext(), "Please upgrade your account to change mode", Toast.LENGTH_SHORT).show();
                }else{
                    UserPreferences up = app.appComponent;
                    // The toggle is saved before the icon update and event so anything reading the
                    // preference sees the new value.
                    up.setDownloadedOnly( !up.isDownloadedOnly() );
                    app.appComponent.saveChanges();
                    updateOfflineIcon( app.appComponent.isDownloadedOnly() );
                    postOfflineEvent(new OfflineEvent(app.appComponent.isDownloadedOnly() ));
                }
                break;
        }
    }

    /**
     * Delivered to every registered OfflineEvent subscriber, this fragment included while
     * registered.
     */
    public void postOfflineEvent(OfflineEvent event){
        EventBus.getDefault().post(event);
    }

    public void updateOfflineIcon(boolean isOffline){
        if ( !isOffline){
            img_offline.setImageDrawable(getResources().getDrawable(R.drawable.i_online));
        }else{
            img_offline.setImageDrawable( getResources().getDrawable(R.drawable.i_offline) );
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_decks_screen, container, false);
    }

    @Override
    public void onDestroy() {
        if ( EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }
        super.onDestroy();
    }

    /**
     * EventBus calls this on the main thread for each posted OfflineEvent, so toggles made
     * elsewhere also update this icon.
     */
    public void onEventMainThread(OfflineEvent event){
        updateOfflineIcon(event.isOffline());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is checked because onResume runs many times while unregistering happens
        // only in onDestroy.
        if ( !EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
        updateOfflineIcon( app.appComponent.isDownloadedOnly() );

        int status = app.appComponent.getAccountType();
        // User is not logged in
        if (!app.appComponent.isLoggedIn()) {
            if (placeholderAdapter==null){
                placeholderAdapter = new SignupAdapter();
            }
            setAdapterWithLayout(placeholderAdapter);
        }
        else if ( status ==  7 || status == 0 ) {
            setAdapterWithLayout(new ElementErrorAdapter(getContext(), "Please upgrade to see all decks", 2));
        } else {
            // Decks are refetched on every resume.
            loadDecks();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding happens here, and daoSession is read here; loadDecks in onResume needs both.
        ButterKnife.bind(this, view);
        LayoutHelper.applyLayout(view);
        daoSession = app.getDaoSession();
        setupToolbar();
    }
}
