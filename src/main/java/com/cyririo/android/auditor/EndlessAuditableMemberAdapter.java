/*
 * Wraps AuditableMemberAdapter in the CWAC EndlessAdapter, which shows a spinning pending row and
 * loads members off the main thread. cacheInBackground fetches, in one call, every member matching
 * the search term and project ids into a buffer. appendCachedData then copies that buffer into the
 * wrapped adapter and tells the optional listener whether the list is empty. reload clears the
 * members and paging counters, restarts appending and signals the start of loading; a load error
 * reaches the listener as its message.
 */
package com.cyririo.android.auditor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.auditor.model.AuditableMember;
import com.cyririo.android.contacts.model.EndlessContactsAdapter;
import com.cyririo.android.retrofitservices.AuditServiceRetrofit;

import java.util.ArrayList;
import java.util.List;

public class EndlessAuditableMemberAdapter extends EndlessAdapter
{
    /**
     * Handoff buffer: replaced in cacheInBackground and read in appendCachedData.
     */
    private ArrayList<AuditableMember> auditableMembers = new ArrayList<AuditableMember>();
    private int currentPage = 0;
    private int pageSize = 7;
    private int pageOffset = 0;
    private String searchTerm;
    private EndlessContactsAdapter.OnEmptyAdapterListener onEmptyAdapterListener;
    private List<Integer> projectIds;

    public EndlessAuditableMemberAdapter(Context context, List<Integer> projectIds)
    {
        super( new AuditableMemberAdapter( context ));
        this.setSearchTerm( null );
        this.projectIds = projectIds;
    }

    public AuditableMemberAdapter getAuditableMemberAdapter()
    {
        return (AuditableMemberAdapter)getWrappedAdapter();
    }

    @Override
    protected boolean onException(View pendingView, Exception e) {
        if( onEmptyAdapterListener != null )
        {
            onEmptyAdapterListener.onError( e.getMessage() );
        }
        // Returning false stops appending, so reload is needed to try again.
        return false;
    }

    public void clearAll() {

        getAuditableMemberAdapter().clearAll();

        currentPage = 0;
        pageOffset = 0;

        // The wrapped adapter has already notified its observers; this refreshes the wrapper as
        // well.
        notifyDataSetChanged();
    }

    public void remove(int auditMemberId) {
        AuditableMemberAdapter adapter = (AuditableMemberAdapter) getWrappedAdapter();
        adapter.remove( auditMemberId );
        // Needed because the wrapped adapter's remove does not notify.
        notifyDataSetChanged();
    }

    public void reload() {
        // Clearing first makes the restarted load append into an empty list; restartAppending
        // brings back the pending row, which starts cacheInBackground again.
        clearAll();
        restartAppending();
        if( onEmptyAdapterListener != null )
        {
            onEmptyAdapterListener.onStartLoading();
        }
    }

    @Override
    protected boolean cacheInBackground() throws Exception {
        auditableMembers.clear();

        if( pageOffset < pageSize )
            currentPage++;

        auditableMembers = AuditServiceRetrofit.getInstance().getAuditableMembersFromDb( searchTerm, projectIds );

        // The query returns every match at once, so no page follows.
        return false;
    }

    @Override
    protected void appendCachedData() {
        AuditableMemberAdapter adapter = (AuditableMemberAdapter) getWrappedAdapter();
        // A null or empty result adds nothing, but the listener is still told whether the list is
        // empty.
        if( auditableMembers != null && auditableMembers.size() > 0 )
        {
            for( AuditableMember contactUser : auditableMembers )
            {
                adapter.addAuditableMember( contactUser );
            }
            notifyDataSetChanged();
        }

        if( onEmptyAdapterListener != null )
        {
            if( adapter.isEmpty() )
            {
                onEmptyAdapterListener.onEmpty();
            }
            else
            {
                onEmptyAdapterListener.onNotEmpty();
            }
        }
    }

    @Override
    protected View getPendingView(ViewGroup parent) {
        View view = LayoutInflater.from( parent.getContext() ).inflate(R.layout.list_pending_item, null);

        ImageView animation = (ImageView) view.findViewById(R.id.loadingAnimation);

        startLoadingAnimation( animation );

        return view;
    }

    private void startLoadingAnimation( ImageView loadingAnimation )
    {
        loadingAnimation.setVisibility( View.VISIBLE );
        // Loads the rotation with the application context.
        loadingAnimation.startAnimation(AnimationUtils.loadAnimation(CyriRioApplication.getInstance().getApplicationContext(), R.anim.rotation));
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public String getSearchTerm() {
        return searchTerm;
    }

    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }

    public EndlessContactsAdapter.OnEmptyAdapterListener getOnEmptyAdapterListener() {
        return onEmptyAdapterListener;
    }

    public void setOnEmptyAdapterListener(EndlessContactsAdapter.OnEmptyAdapterListener onEmptyAdapterListener) {
        this.onEmptyAdapterListener = onEmptyAdapterListener;
    }
}
