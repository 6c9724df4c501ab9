/*
 * Supplies customer suggestions to a chips autocomplete field, with each row showing a name and
 * optionally a detail line and an icon. Typing runs the Filter on a worker thread, which clears
 * the visible rows on the UI thread and starts an asynchronous Customer.select query. Each query
 * callback hops back to the UI thread, keeps only the newest request's answer, fills the shared
 * result list and notifies the adapter. getCount, getItem and getView all read that same result
 * list, so the rows appear when the callback lands rather than when filtering returns.
 */
package com.garralin.crm.View.ChipsAutoComplateView;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.garralin.crm.Module.Customer.Customer;
import com.garralin.crm.R;
import com.garralin.crm.Service.FontFace;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;
import java.util.List;

public class ChipsAutocompleteAdapter extends ArrayAdapter<ChipsAutoComplateItem> implements Filterable {

    /**
     * The rows the adapter shows; they are only swapped for a new list on the UI thread, so
     * getView never sees a list being filled.
     */
    private ArrayList<ChipsAutoComplateItem> result = new ArrayList<>();
    /**
     * Counts filter requests so a callback can tell whether a newer query has been started since
     * it was issued.
     */
    private volatile int requestSeq;
    private Activity mActivity;
    private boolean showimg;
    private boolean showcontent;
    private IconicsDrawable iconicsDrawable;
    private ChipsAutoComplateItemtype chipsAutoComplateItemtype;
    /**
     * Same object as ChipsAutocompleteAdapter.this, kept for the anonymous Runnables below.
     */
    private ChipsAutocompleteAdapter chipsAutocompleteAdapter;
    public ChipsAutocompleteAdapter(@NonNull Context context,Activity activity,boolean _showimg,boolean _showcontent,ChipsAutoComplateItemtype _chipsAutoComplateItemtype,IconicsDrawable _iconicsDrawable) {
        // A resource id of -1 is passed because getView inflates its own row layout and never uses
        // ArrayAdapter's default view.
        super(context, -1);
        this.mActivity=activity;
        this.showimg =_showimg;
        this.showcontent =_showcontent;
        chipsAutoComplateItemtype=_chipsAutoComplateItemtype;
        iconicsDrawable=_iconicsDrawable;
        chipsAutocompleteAdapter=this;
    }

    @Override
    public int getCount() {
        // Counts the async result list instead of ArrayAdapter's internal list, which this class
        // never fills.
        return result.size();
    }

    @Override
    public ChipsAutoComplateItem getItem(int position) {
        return result.get(position);
    }

    @Override
    public Filter getFilter() {
        // A new Filter is built on every call; they all share requestSeq and result through the
        // adapter.
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                if (constraint != null) {
                    filterResults.values = null;
                    filterResults.count = 0;
                    final ArrayList<ChipsAutoComplateItem> listResult = new ArrayList<>();


                    // Typing "a" then "ab" gives seq 1 and 2, so a late reply for "a" sees
                    // requestSeq 2 and is dropped.
                    final int seq = ++requestSeq;
                    // Posted rather than done here because result must only change on the UI
                    // thread; old suggestions vanish while the query runs.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            result=new ArrayList<>();
                            chipsAutocompleteAdapter.notifyDataSetChanged();
                        }
                    });

                     // The Email and Sms queries differ only in one argument (2 versus 1); with
                     // Default_ no query runs and the list stays cleared.
                     if(ChipsAutoComplateItemtype.Email==chipsAutoComplateItemtype){
                         Customer.select(mActivity, new ArrayList<String>(), 0, 20, 0, 2, constraint.toString(), new Customer.selectListener() {
                             @Override
                             public void success(final List<Customer> items, int total) {
                                 mActivity.runOnUiThread(new Runnable() {
                                     @Override
                                     public void run() {
                                         // Drops the reply when a newer query has begun, so
                                         // results for an older prefix never overwrite newer ones.
                                         if (seq != requestSeq) {
                                             return;
                                         }
                                         for (int i = 0; i < items.size(); i++) {
                                             // Customers whose detail is the empty string give no
                                             // suggestion.
                                             if(!items.get(i).detail.equals("")) {
                                                 ChipsAutoComplateItem t = new ChipsAutoComplateItem(items.get(i).id, items.get(i).name, items.get(i).detail);
                                                 listResult.add(t);
                                             }
                                         }
                                         // The filled list replaces result in one assignment, and
                                         // notifyDataSetChanged redraws the dropdown.
                                         result=listResult;
                                         chipsAutocompleteAdapter.notifyDataSetChanged();
                                     }
                                 });
                             }
                             @Override
                             public void error(String error) {

                             }
                         });
                    }
                     else if(ChipsAutoComplateItemtype.Sms==chipsAutoComplateItemtype){
                         Customer.select(mActivity, new ArrayList<String>(), 0, 20, 0, 1, constraint.toString(), new Customer.selectListener() {
                             @Override
                             public void success(final List<Customer> items, int total) {
                                 mActivity.runOnUiThread(new Runnable() {
                                     @Override
                                     public void run() {
                                         if (seq != requestSeq) {
                                             return;
                                         }
                                         for (int i = 0; i < items.size(); i++) {
                                             if(!items.get(i).detail.equals("")) {
                                                 ChipsAutoComplateItem t = new ChipsAutoComplateItem(items.get(i).id, items.get(i).name, items.get(i).detail);
                                                 listResult.add(t);
                                             }
                                         }
                                         result=listResult;
                                         chipsAutocompleteAdapter.notifyDataSetChanged();
                                     }
                                 });
                             }
                             @Override
                             public void error(String error) {

                             }
                         });
                    }


                }
                // Reports whatever result holds right now; the query's rows arrive later via
                // notifyDataSetChanged in the callback.
                filterResults.values = result;
                filterResults.count = result.size();
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults resultsadapter) {
                // With no rows the adapter is invalidated instead of changed.
                if (resultsadapter != null && resultsadapter.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
        return filter;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        ChipsAutoComplateItem chipsAutoComplateItem = getItem(position);



        // Recycled row views are reused, so every field below is set on each call to clear a
        // previous row's values.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_chips_auto_complate_item, parent, false);
        }

        TextView txtName=(TextView) convertView.findViewById(R.id.txtName);
        TextView txtContent=(TextView) convertView.findViewById(R.id.txtContent);
        ImageView imvContent=(ImageView)convertView.findViewById(R.id.imgItem);
        // When content is hidden an empty string is still written, so a recycled row does not keep
        // another customer's detail.
        if(this.showcontent){
            FontFace.instance.setFont(txtContent,chipsAutoComplateItem.content);
        }
        else{
            FontFace.instance.setFont(txtContent,"");
        }
        if(showimg){
            imvContent.setBackground(iconicsDrawable);
        }
        else{
            // 0 removes the background
            imvContent.setBackgroundResource(0);
        }
        FontFace.instance.setFont(txtName,chipsAutoComplateItem.namecostomer);







        return convertView;
    }

    /**
     * Chooses which Customer.select query the filter runs; only Sms and Email start one.
     */
    public enum ChipsAutoComplateItemtype {
        Default_,
        Sms,
        Email
    }
}
