// Stand-in for the CWAC endless list adapter: wraps a ListAdapter and shows a pending row after its
// items (or, inverted and once the first page is in, before them). When that row is shown, or
// executeLoadTask() is called, cacheInBackground() runs off the UI thread and appendCachedData() then
// runs on it; a false result (or onException returning false) stops further loads until
// restartAppending().
package com.commonsware.cwac.endless;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public abstract class EndlessAdapter extends BaseAdapter {

    private static final Executor loader = Executors.newCachedThreadPool();

    private final ListAdapter wrapped;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context context;
    private View pendingView;
    private boolean keepOnAppending = true;
    private boolean loading;
    private boolean inverted;
    private boolean firstPageLoaded;

    public EndlessAdapter(ListAdapter wrapped) {
        this.wrapped = wrapped;
        wrapped.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    /** Runs off the UI thread; returns whether more data may follow. */
    protected abstract boolean cacheInBackground() throws Exception;

    /** Runs on the UI thread after cacheInBackground() succeeded. */
    protected abstract void appendCachedData();

    protected abstract View getPendingView(ViewGroup parent);

    /** Called on the UI thread when cacheInBackground() threw; returns whether to keep appending. */
    protected boolean onException(View pendingView, Exception e) {
        return false;
    }

    public ListAdapter getWrappedAdapter() {
        return wrapped;
    }

    /** The application context (this adapter is built without one). */
    public Context getContext() {
        if (context == null) {
            try {
                context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("No application context", e);
            }
        }
        return context;
    }

    public boolean isLoading() {
        return loading;
    }

    /** Shows the pending row again, so the next time it is shown another page is loaded. */
    public void restartAppending() {
        keepOnAppending = true;
        notifyDataSetChanged();
    }

    public void setInverted(boolean inverted) {
        this.inverted = inverted;
        notifyDataSetChanged();
    }

    /** An inverted list keeps its pending row last until its first page is in, then shows it first. */
    public void setFirstPageLoaded(boolean firstPageLoaded) {
        this.firstPageLoaded = firstPageLoaded;
    }

    /** Starts loading the next page unless a load is already running. */
    public void executeLoadTask() {
        if (loading) {
            return;
        }
        loading = true;
        loader.execute(new Runnable() {
            @Override
            public void run() {
                boolean more = false;
                Exception failure = null;
                try {
                    more = cacheInBackground();
                } catch (Exception e) {
                    failure = e;
                }
                final boolean hasMore = more;
                final Exception error = failure;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loading = false;
                        if (error != null) {
                            keepOnAppending = onException(pendingView, error);
                        } else {
                            keepOnAppending = hasMore;
                            appendCachedData();
                        }
                        pendingView = null;
                        notifyDataSetChanged();
                    }
                });
            }
        });
    }

    private boolean pendingFirst() {
        return inverted && firstPageLoaded;
    }

    private int pendingPosition() {
        return pendingFirst() ? 0 : wrapped.getCount();
    }

    private int wrappedPosition(int position) {
        return keepOnAppending && pendingFirst() ? position - 1 : position;
    }

    private boolean isPending(int position) {
        return keepOnAppending && position == pendingPosition();
    }

    @Override
    public int getCount() {
        return wrapped.getCount() + (keepOnAppending ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        return isPending(position) ? null : wrapped.getItem(wrappedPosition(position));
    }

    @Override
    public long getItemId(int position) {
        return isPending(position) ? -1 : wrapped.getItemId(wrappedPosition(position));
    }

    @Override
    public int getViewTypeCount() {
        return wrapped.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return isPending(position) ? IGNORE_ITEM_VIEW_TYPE : wrapped.getItemViewType(wrappedPosition(position));
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isPending(position) && wrapped.isEnabled(wrappedPosition(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!isPending(position)) {
            return wrapped.getView(wrappedPosition(position), convertView, parent);
        }
        if (pendingView == null) {
            pendingView = getPendingView(parent);
        }
        executeLoadTask();
        return pendingView;
    }
}
