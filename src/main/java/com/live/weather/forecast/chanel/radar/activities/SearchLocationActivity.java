/*
 * Searches for places as the user types and lets them pick one to add to their saved addresses.
 * Typed text is debounced and looked up in the local search store through ApplicationModules. If
 * that finds nothing, or the user presses search or taps the recent-address line, a geocode
 * request goes to the server; its reply is saved into the local store and then read back through
 * another local search. A 10-second timeout falls back to the local search if the server gives no
 * reply. The fields currentQuery, lastSearchedQuery and waitingForServer are shared across these
 * callbacks to drop stale results and avoid repeat searches.
 */
package com.live.weather.forecast.chanel.radar.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.live.weather.forecast.chanel.radar.R;
import com.live.weather.forecast.chanel.radar.adapters.SearchResultAdapter;
import com.live.weather.forecast.chanel.radar.util.FamousCitiesLoader;
import com.live.weather.forecast.chanel.radar.util.WeatherUtils;
import com.live.weather.forecast.chanel.radar.database.ApplicationModules;
import com.live.weather.forecast.chanel.radar.database.Preference;
import com.live.weather.forecast.chanel.radar.models.FamousCity;
import com.live.weather.forecast.chanel.radar.models.location.Address;
import com.live.weather.forecast.chanel.radar.models.location.ResultSearch;
import com.live.weather.forecast.chanel.radar.models.search.SearchAddress;
import com.live.weather.forecast.chanel.radar.models.search.SearchAddressEntity;
import com.live.weather.forecast.chanel.radar.network.RequestType;
import com.live.weather.forecast.chanel.radar.network.UrlBuilder;
import com.live.weather.forecast.chanel.radar.network.WeatherRequestHelper;
import com.live.weather.forecast.chanel.radar.weather.ItemClickListener;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SearchLocationActivity extends BaseActivity implements ItemClickListener {

    private EditText searchEditText;
    private ListView resultsList;
    private TextView recentAddressText;
    private ImageView closeButton;
    private View searchContainer;
    private View progressBar;

    private PublishSubject<String> querySubject;
    private Disposable querySubscription;
    /**
     * Backing list for the results adapter; both the local and server paths clear and refill it in
     * place, and onItemClick indexes it by position.
     */
    private ArrayList<Address> addresses = new ArrayList<>();
    private SearchResultAdapter addressAdapter;
    private Handler handler;

    /**
     * Raw, untrimmed text of the search field, updated on every change and compared in search
     * callbacks to drop results for older text.
     */
    private String currentQuery = "";
    /**
     * The query last sent to the server. searchLocal skips that same text until this is cleared
     * by the server reply or the timeout.
     */
    private String lastSearchedQuery = "";
    /**
     * Set by the global layout listener and read by the close button.
     */
    private boolean keyboardVisible = false;

    /**
     * True from the moment a server request is sent until either its reply for the current text is
     * handled or the timeout fires; whichever comes first clears it, so only one of them rereads
     * the local store.
     */
    private boolean waitingForServer = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);

        // Seeds the famous cities list off the main thread so the layout can be shown right away;
        // any exception is printed and the screen still works.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    loadFamousCities();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();

        setContentView(R.layout.activity_search_location);
        initViews();
    }

    private void initViews() {
        searchContainer = findViewById(R.id.container_search);
        progressBar = findViewById(R.id.progressBar);
        closeButton = findViewById(R.id.iv_close);
        recentAddressText = findViewById(R.id.tv_recent_address_searched);
        searchEditText = findViewById(R.id.et_search_location);
        resultsList = findViewById(R.id.lv_search_location);

        recentAddressText.setVisibility(View.GONE);

        setupQuerySubject();
        setupKeyboardListener();

        // With text, the button clears it, which empties the result list through onTextChanged;
        // with no text it hides the keyboard if shown, or else leaves the screen.
        closeButton.setOnClickListener(v -> {
            if (searchEditText.getText().toString().isEmpty()) {
                if (keyboardVisible) {
                    UtilsLib.hideKeyboard(asContext(), searchEditText);
                } else {
                    onBackPressed();
                }
            } else {
                searchEditText.setText("");
            }
        });

        recentAddressText.setOnClickListener(v -> {
            recentAddressText.setVisibility(View.GONE);
            UtilsLib.hideKeyboard(asContext(), searchEditText);
            // Goes straight to the server, skipping the local search and its debounce.
            searchOnServer(searchEditText.getText().toString().trim());
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                currentQuery = searchEditText.getText().toString();
                if (searchEditText.getText().toString().isEmpty()) {
                    recentAddressText.setVisibility(View.GONE);
                    // An empty field clears the list at once without going through the subject,
                    // since accept also ignores empty strings.
                    addresses.clear();
                    updateAdapter();
                } else {
                    // Every keystroke is pushed; only the last one in a 400 ms window reaches
                    // searchLocal.
                    querySubject.onNext(searchEditText.getText().toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        searchEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                recentAddressText.setVisibility(View.GONE);
                UtilsLib.hideKeyboard(asContext(), searchEditText);
                searchOnServer(searchEditText.getText().toString().trim());
                return true;
            }
            return false;
        });
    }

    // Debounces typed queries by 400 ms before searching the local store
    private void setupQuerySubject() {
        querySubject = PublishSubject.create();
        // Only a value followed by 400 ms with no other emission gets through; for example, typing
        // "Par" then "Pari" within 400 ms delivers just "Pari". Results are observed on the main
        // thread, where searchLocal updates views.
        querySubscription = querySubject.debounce(400L, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String query) {
                        if (query != null && !query.isEmpty()) {
                            searchLocal(query);
                        }
                    }
                });
    }

    private void setupKeyboardListener() {
        searchContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int rootHeight = searchContainer.getRootView().getHeight();
                int containerHeight = searchContainer.getHeight();
                // With the keyboard shown the container shrinks; for example, root 1920 px and
                // container 1100 px give 820, above the 200 px threshold, so keyboardVisible
                // becomes true.
                int heightDiff = rootHeight - containerHeight;

                // A large gap between root and container means the soft keyboard is shown
                if (heightDiff > 200) {
                    keyboardVisible = true;
                } else {
                    keyboardVisible = false;
                }
            }
        });
    }

    public void updateAdapter() {
        // Use the ArrayList directly with the adapter
        addressAdapter = new SearchResultAdapter(this, addresses, this);
        resultsList.setAdapter(addressAdapter);
        addressAdapter.notifyDataSetChanged();
        resultsList.setVisibility(View.VISIBLE);
    }

    private void searchLocal(String query) {
        // Text that is currently out to the server is not searched locally again, which keeps an
        // empty local result from sending the same request twice.
        if (lastSearchedQuery.equals(query)) return;

        DebugLog.loge("searchLocal");
        ApplicationModules.getInstants().searchLocal(this, query,
                new ApplicationModules.SearchLocalListener() {
                    @Override
                    public void onSuccess(String searchText, List<Address> addressList) {
                        // Results for text the user has since changed are dropped; the comparison
                        // uses the untrimmed field text, so a trimmed query from the timeout
                        // applies only when the field has no leading or trailing spaces.
                        if (currentQuery.equals(searchText)) {
                            try {
                                addresses.clear();

                                // Limit to maximum 50 results
                                if (addressList.size() >= 50) {
                                    // Create a sublist of the first 50 items
                                    ArrayList<Address> limitedList = new ArrayList<>(addressList.subList(0, 50));
                                    addresses.addAll(limitedList);
                                } else {
                                    addresses.addAll(addressList);
                                }

                                updateAdapter();
                                // An empty local result sends the same text to the server;
                                // otherwise the recent-address line is shown so the user can still
                                // ask the server.
                                if (addresses.isEmpty()) {
                                    recentAddressText.setVisibility(View.GONE);
                                    searchOnServer(query);
                                } else {
                                    recentAddressText.setVisibility(View.VISIBLE);
                                }
                            } catch (Exception e) {
                                DebugLog.loge(e);
                            }
                        }
                    }
                });
    }

    private void searchOnServer(String query) {
        if (WeatherUtils.isNetworkAvailable(this)) {
            // Recorded before sending so the debounced local search skips this text while the
            // request is out; without a network none of this state changes and only a toast is
            // shown.
            lastSearchedQuery = query;
            progressBar.setVisibility(View.VISIBLE);
            waitingForServer = true;
            DebugLog.loge("searchOnServer");
            WeatherRequestHelper requestHelper = new WeatherRequestHelper();
            // The query is passed as the tag and comes back as searchText in onRequestSuccess,
            // where it is matched against the current text.
            requestHelper.requestWithListenerAndTag(
                    UrlBuilder.buildAddressGeocodeUrl(query),
                    "SEARCH_ADDRESS", true, SearchLocationActivity.this,
                    RequestType.LOCATION_REQUEST, query);
            scheduleTimeout();
        } else {
            Toast.makeText(asContext(), getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
        }
    }

    public void scheduleTimeout() {
        if (handler == null) {
            handler = new Handler();
        }
        // Removing first keeps at most one timeout pending, so a second server search restarts the
        // 10-second window instead of adding another.
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, 10000);
    }

    // Falls back to the local search when the server has not answered in time
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (waitingForServer) {
                waitingForServer = false;
                DebugLog.loge("Time out search address");
                progressBar.setVisibility(View.GONE);
                // Cleared so the following searchLocal is not skipped; if the local store is still
                // empty, that call can send the text to the server again with a new timeout.
                lastSearchedQuery = "";
                searchLocal(searchEditText.getText().toString().trim());
            }
        }
    };

    private void saveSearchResults(String query, ResultSearch result) {
        if (query == null || query.isEmpty() || result == null || result.getResults() == null)
            return;
        SearchAddress searchAddress = new SearchAddress();
        searchAddress.key = WeatherUtils.toSearchKey(query);
        List<SearchAddressEntity> items = new ArrayList<>();

        for (int i = 0; i < result.getResults().size(); i++) {
            // Each result becomes one entity with its formatted address and coordinates; a result
            // that throws, such as one lacking geometry, is skipped while the rest are still
            // saved.
            try {
                Address address = result.getResults().get(i);
                SearchAddressEntity entity = new SearchAddressEntity();
                entity.address_name = address.getFormatted_address();
                entity.country_name = "";
                entity.latitude = address.getGeometry().getLocation().getLat();
                entity.longitude = address.getGeometry().getLocation().getLng();
                items.add(entity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        searchAddress.results = items;
        ApplicationModules.getInstants().saveAddressSearched(this, searchAddress);
    }

    @Override
    public synchronized void finishOnce() {
        // Replaces the once-only guard of the base class, so each back press calls finish
        // directly.
        finishActivity();
    }

    private void finishActivity() {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Disposing stops pending debounced queries from reaching searchLocal after the views are
        // gone, and removing the callback does the same for the timeout.
        querySubscription.dispose();
        if (handler != null) handler.removeCallbacks(timeoutRunnable);
        super.onDestroy();
    }

    @Override
    public void onRequestSuccess(RequestType requestType, String data, String searchText) {
        super.onRequestSuccess(requestType, data, searchText);
        DebugLog.logd("searchText: " + searchText);
        if (requestType.equals(RequestType.LOCATION_REQUEST)) {
            ResultSearch searchedAddress = parseResultSearch(data);
            if (searchedAddress != null) {
                // Results are saved even when the user has moved on to other text, so a later
                // local search for that text can find them.
                saveSearchResults(searchText, searchedAddress);
                if (searchText.trim().equals(currentQuery.trim())) {
                    // Only the first of the reply and the timeout goes on; once the timeout has
                    // run, this reply is saved but not shown.
                    if (waitingForServer) {
                        waitingForServer = false;
                        // The list is rebuilt by reading the saved results back from the local
                        // store rather than from the parsed reply, and unlike the typed path no
                        // 50-item limit applies.
                        ApplicationModules.getInstants().searchLocal(this, currentQuery,
                                new ApplicationModules.SearchLocalListener() {
                                    @Override
                                    public void onSuccess(String searchText, List<Address> addressList) {
                                        progressBar.setVisibility(View.GONE);
                                        recentAddressText.setVisibility(View.GONE);
                                        lastSearchedQuery = "";

                                        if (searchEditText.getText().toString().equals(searchText)) {
                                            try {
                                                addresses.clear();
                                                addresses.addAll(addressList);
                                                updateAdapter();
                                            } catch (Exception e) {
                                                DebugLog.loge(e);
                                            }

                                            if (addresses.isEmpty()) {
                                                UtilsLib.showToast(asContext(), getString(R.string.lbl_no_result_found));
                                            }
                                        }
                                    }
                                });
                    }
                }
            }
        }
    }

    /**
     * Returns null for JSON that cannot be parsed, in which case onRequestSuccess does nothing.
     */
    private ResultSearch parseResultSearch(String json) {
        try {
            Gson gson = new Gson();
            // Parsing to a JsonObject first means a reply that is not a JSON object fails here and
            // the method returns null.
            JsonObject jsonObject = gson.fromJson(json, JsonObject.class);
            ResultSearch searchAddress = gson.fromJson(jsonObject, new TypeToken<ResultSearch>() {
            }.getType());
            return searchAddress;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onItemClick(View clickedView, int position, boolean isChecked) {
        if (clickedView.getId() == R.id.ll_item_search) {
            // The chosen address is compared case-insensitively with each saved address that has a
            // formatted address, and the loop stops at the first match.
            List<Address> list = Preference.getAddressList(asContext());
            boolean isContain = false;
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    boolean isValid = list.get(i).getFormatted_address() != null;
                    isContain = addresses.get(position).getFormatted_address()
                            .equalsIgnoreCase(list.get(i).getFormatted_address()) & isValid;
                    if (isContain) {
                        break;
                    }
                }
            }
            // A new address is stored and returned with RESULT_OK, with the address under
            // KEY_ADD_ADDRESS_SEARCH; an address already saved just closes the screen with no
            // result set.
            if (!isContain) {
                Preference.addDataBase(this, addresses.get(position));
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                intent.putExtra("KEY_ADD_ADDRESS_SEARCH", addresses.get(position));
            }
            finish();
        }
    }

    public void loadFamousCities(){
        // Runs on the background thread started in onCreate; the asset is read and saved only when
        // the store has no famous cities yet.
        List<FamousCity> famousCities = ApplicationModules.getInstants().getFamousCities(this);
        if (famousCities == null || famousCities.isEmpty()) {
            FamousCitiesLoader.saveFamousCities(this, WeatherUtils.readAsset(this, "Famous_Cities"));
        }
    }
}
