/*
 * Starts fetching matches as soon as it is constructed, and after that only passes tab choices on
 * to its view. The request runs on the io scheduler and its result arrives on the main thread.
 * Each response's list is added to the shared UserInfoCache; nothing is returned to the caller or
 * shown by the view.
 */
package com.lorrelio.sniper.main.presenter;

import com.lorrelio.sniper.main.UserInfoCache;
import com.lorrelio.sniper.main.callback.MainActionListener;
import com.lorrelio.sniper.model.UserInformation;
import com.lorrelio.sniper.model.UserInformationList;
import com.lorrelio.sniper.utils.DataService;
import com.lorrelio.sniper.utils.HttpResponse;
import com.lorrelio.sniper.utils.RESTfulFactory;

import java.util.List;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Fetches the matches into UserInfoCache and forwards tab switches to a MainActionListener.
 */
public class MatchesPresenter implements MatchesActions {
    private final MainActionListener view;

    public MatchesPresenter(MainActionListener view){
        this.view = view;
        // The fetch starts inside the constructor, so building a presenter is enough to fill the
        // cache, and no separate start call is needed.
        start();
    }

    private void start() {
        fetchMatches();
    }

    private void fetchMatches() {
        RESTfulFactory.getInstance().create(DataService.class).getMatches()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResponse<UserInformationList>>() {
                    @Override
                    public void onCompleted() {
                        /* do nothing */
                    }

                    // Failures are dropped, which leaves the cache as it was.
                    @Override
                    public void onError(Throwable e) {
                        /* do nothing */
                    }

                    @Override
                    public void onNext(HttpResponse<UserInformationList> response) {
                        // The users are read from the data object inside the response and added to
                        // the cache in one call.
                        List<UserInformation> list = response.getData().getList();
                        UserInfoCache.getInstance().addUsers(list);
                    }
                });
    }

    @Override
    public void selectChatTab() {
        view.showChatTab();
    }

    @Override
    public void selectPersonalTab() {
        view.showPersonalTab();
    }

    @Override
    public void selectSearchTab() {
        view.showSearchTab();
    }

    @Override
    public void selectSpeedTab() {
        view.showSpeedTab();
    }
}
