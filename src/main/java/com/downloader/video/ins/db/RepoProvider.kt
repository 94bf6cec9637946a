/*
 * Wires the data layer together: each provideXRepo fetches one DAO from the shared database and
 * passes it to that repository's getInstance, and each factory method wraps the matching
 * repository in its ViewModel factory. database() always hands on the application context, so the
 * caller's activity or fragment context never reaches the database. For the repositories whose
 * getInstance is shown, only the first call's DAO is used.
 */
package com.downloader.video.ins.db

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import com.downloader.video.ins.viewmodelfactories.BookmarkViewModelFactory
import com.downloader.video.ins.viewmodelfactories.DownloadsViewModelFactory
import com.downloader.video.ins.viewmodelfactories.HistoryViewModelFactory
import com.downloader.video.ins.viewmodelfactories.PrivateFolderViewModelFactory
import com.downloader.video.ins.viewmodelfactories.TabsViewModelFactory

object RepoProvider {

    private fun database(context: Context) = AppDatabase.getInstance(context.applicationContext)

    fun provideTabsRepo(context: Context) = TabsRepo.getInstance(database(context).tabsDao())

    fun provideHistoryRepo(context: Context) = HistoryRepo.getInstance(database(context).historyDao())

    fun provideBookmarkRepo(context: Context) = BookmarkRepo.getInstance(database(context).bookmarkDao())

    fun provideDownloadsRepo(context: Context) = DownloadsRepo.getInstance(database(context).downloadsDao())

    fun providePrivateFolderRepo(context: Context) =
            PrivateFolderRepo.getInstance(database(context).privateFolderDao())

    /**
     * Each call builds a new factory, but once TabsRepo exists every factory wraps that same
     * repository.
     */
    fun provideTabsViewModelFactory(context: Context): ViewModelProvider.Factory =
            TabsViewModelFactory(provideTabsRepo(context))

    fun provideHistoryViewModelFactory(context: Context): ViewModelProvider.Factory =
            HistoryViewModelFactory(provideHistoryRepo(context))

    fun provideBookmarkViewModelFactory(context: Context): ViewModelProvider.Factory =
            BookmarkViewModelFactory(provideBookmarkRepo(context))

    fun provideDownloadsViewModelFactory(context: Context): ViewModelProvider.Factory =
            DownloadsViewModelFactory(provideDownloadsRepo(context))

    fun providePrivateFolderViewModelFactory(context: Context): ViewModelProvider.Factory =
            PrivateFolderViewModelFactory(providePrivateFolderRepo(context))
}
