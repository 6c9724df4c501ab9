/*
 * An ArrayAdapter that supplies customer suggestions to the chip field from its own result list
 * rather than from ArrayAdapter's storage. For each non-null constraint, the filter increments
 * requestSeq, clears result on the UI thread and calls Customer.select with the typed text, using
 * a different query for Email than for Sms. The callback runs on the UI thread, drops itself if a
 * newer request has started, and otherwise replaces result with the customers whose detail is not
 * empty. getCount, getItem and getView all read result, so the drop-down fills in when these
 * asynchronous replies arrive, not from the returned FilterResults.
 */
package com.zenrobex.crm.View.ChipsAutoComplateView;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.mikepenz.iconics.IconicsDrawable;
import com.zenrobex.crm.Module.Customer.Customer;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.FontFace;

import java.util.ArrayList;
import java.util.List;

public class ChipsAutocompleteAdapter extends ArrayAdapter<ChipsAutoComplateItem> implements Filterable {
    private Activity mActivity;
    private boolean showimg;
    private boolean showcontent;
    private ChipsAutoComplateItemtype chipsAutoComplateItemtype;
    private IconicsDrawable iconicsDrawable;


    /**
     * Only Sms and Email have query branches, so an adapter built with Default_ never fills
     * result.
     */
    public enum ChipsAutoComplateItemtype {Default_, Sms, Email}

    /**
     * Replaced as a whole, never changed in place, and only on the UI thread.
     */
    private ArrayList<ChipsAutoComplateItem> result = new ArrayList<>();
    /**
     * The filter thread increments this counter and the UI-thread callbacks compare against it.
     * Example: typing "al" then "ali" starts requests 1 and 2; if the reply for "al" arrives after
     * request 2 began, 1 != 2 and it is discarded.
     */
    private volatile int requestSeq;

    public ChipsAutocompleteAdapter(Context context, Activity mActivity, boolean showimg, boolean showcontent, ChipsAutoComplateItemtype chipsautoComplateItemtype, IconicsDrawable icon) {
        // No row layout resource is passed, because getView inflates its own layout.
        super(context, -1);
        this.mActivity = mActivity;
        this.showimg = showimg;
        this.showcontent = showcontent;
        this.chipsAutoComplateItemtype = chipsautoComplateItemtype;
        this.iconicsDrawable = icon;
        // This self reference lets the runnables inside the filter callbacks call
        // notifyDataSetChanged.
        chipsAutocompleteAdapter = this;
    }


    @Override
    public int getCount() {
        return result.size();
    }

    @Override
    public ChipsAutoComplateItem getItem(int i) {
        return result.get(i);
    }

    private ChipsAutocompleteAdapter chipsAutocompleteAdapter;

    @Override
    public Filter getFilter() {

        // Each call returns a new Filter, but all of them share result and requestSeq through the
        // adapter.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults filterResults = new FilterResults();
                // A null constraint skips the query and returns whatever result holds at that
                // moment.
                if (constraint != null) {
                    filterResults.values = null;
                    filterResults.count = 0;
                    ArrayList<ChipsAutoComplateItem> listResult = new ArrayList<>();


                    final int seq = ++requestSeq;
                    // Clears the list right away so suggestions from the previous text disappear
                    // while the query is pending.
                    mActivity.runOnUiThread(() -> {
                        result = new ArrayList<ChipsAutoComplateItem>();
                        chipsAutocompleteAdapter.notifyDataSetChanged();
                    });
                    if (ChipsAutoComplateItemtype.Email == chipsAutoComplateItemtype) {
                        Customer.select(mActivity, new ArrayList<>(), 0, 20, 0
                                , 2, constraint.toString(), new Customer.selectListener() {
                                    @Override
                                    public void success(List<Customer> mlistCustomer, int size) {
                                        mActivity.runOnUiThread(() -> {
                                            if (seq != requestSeq)
                                                return;
                                            for (int i = 0; i < mlistCustomer.size(); i++) {

                                                // Customers with an empty detail have nothing to add
                                                // as a chip and are skipped; detail becomes the
                                                // item's content and is shown as the second line of
                                                // the row.
                                                if (!mlistCustomer.get(i).detail.isEmpty()) {

                                                    listResult.add(new ChipsAutoComplateItem(mlistCustomer.get(i).id, mlistCustomer.get(i).name, mlistCustomer.get(i).detail));
                                                }
                                            }
                                            result = listResult;
                                            chipsAutocompleteAdapter.notifyDataSetChanged();
                                        });
                                    }

                                    @Override
                                    public void error(String error) {

                                    }
                                });
                    } else if (ChipsAutoComplateItemtype.Sms == chipsAutoComplateItemtype) {


                        Customer.select(mActivity, new ArrayList<>(), 0, 20, 0
                                , 1, constraint.toString(), new Customer.selectListener() {
                                    @Override
                                    public void success(List<Customer> mlistCustomer, int size) {
                                        mActivity.runOnUiThread(() -> {
                                            if (seq != requestSeq)
                                                return;

                                            for (int i = 0; i < mlistCustomer.size(); i++) {

                                                if (!mlistCustomer.get(i).detail.isEmpty()) {

                                                    listResult.add(new ChipsAutoComplateItem(mlistCustomer.get(i).id, mlistCustomer.get(i).name, mlistCustomer.get(i).detail));
                                                }

                                            }
                                            result = listResult;
                                            chipsAutocompleteAdapter.notifyDataSetChanged();
                                        });
                                    }

                                    @Override
                                    public void error(String error) {

                                    }
                                });


                    }

                }
                // Because the queries answer later, this normally captures the previous or cleared
                // list. publishResults only uses its count to choose between notifyDataSetChanged
                // and notifyDataSetInvalidated.
                filterResults.values = result;
                filterResults.count = result.size();


                return filterResults;

            }


            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {


                if (results != null && results.count > 0) {

                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }


            }
        };
    }

    /**
     * Reuses the recycled row when one is given. The same icon drawable instance is set as the
     * background of every row that shows an image.
     */
    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {


        ChipsAutoComplateItem item = getItem(position);


        if (view == null) {

            view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_chips_auto_complate_item, viewGroup, false);
        }

        TextView txtName = (TextView) view.findViewById(R.id.txtName);

        TextView txtContent = (TextView) view.findViewById(R.id.txtContent);
        ImageView imgItem = (ImageView) view.findViewById(R.id.imgItem);
        if (showcontent) {

            FontFace.instance.setFont(txtContent, item.content);
        } else {
            FontFace.instance.setFont(txtContent, "");

        }
        if (showimg) {
            imgItem.setBackground(this.iconicsDrawable);
        } else {

            // Resource id 0 removes the background, so rows show no image when showimg is false.
            imgItem.setBackgroundResource(0);
        }
        FontFace.instance.setFont(txtName, item.name_customer);

        return view;
    }
}
