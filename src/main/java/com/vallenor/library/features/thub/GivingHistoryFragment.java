/*
 * Shows a pull-to-refresh list of past giving entries for an area, each as a card with currency
 * symbol, amount, date, payment source and fund. The fragment supplies the layout id, a spacing
 * decoration and an adapter. The adapter inflates one binding per row and hands it to a holder,
 * whose bindViewEntry fills the views from its current entry. onCreateView titles the toolbar and
 * sends its navigation button to the owner's back handling, and onStart logs the area to
 * analytics.
 */
package com.vallenor.library.features.thub;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.DimenRes;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenor.library.R;
import com.vallenor.library.analytics.Stats;
import com.vallenor.library.area.GivingHistoryArea;
import com.vallenor.library.databinding.ListitemGivingHistoryBinding;
import com.vallenor.library.features.common.AbstractAreaItemsAdapter;
import com.vallenor.library.features.common.AbstractPullToRefreshListAreaFragment;
import com.vallenor.library.features.common.AreaItemHolder;
import com.vallenor.library.model.Church;
import com.vallenor.library.util.DateUtils;
import com.vallenor.library.util.ThemeHelper;

import java.text.NumberFormat;
import java.util.Currency;

public class GivingHistoryFragment extends AbstractPullToRefreshListAreaFragment<GivingHistoryItem, GivingHistoryArea, GivingHistoryFragment, GivingHistoryFragment.GivingHistoryHolder> implements View.OnClickListener {

    private static final String TAG = "GivingHistoryFragment";
    private static final boolean DEBUG = false;

    static String getLogTag() {
        return TAG;
    }

    @Override
    protected RecyclerView.ItemDecoration getGridItemDecoration(GivingHistoryArea feed) {
        // 16 dp converted to pixels becomes the gap on every side of each card, as applied in
        // ItemOffsetDecoration.
        return new ItemOffsetDecoration((int)ThemeHelper.dipToPixels(16));
    }

    public static GivingHistoryFragment newInstance(Bundle args) {
        GivingHistoryFragment fragment = new GivingHistoryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected AbstractAreaItemsAdapter<GivingHistoryItem, GivingHistoryArea, GivingHistoryHolder, ? extends AbstractPullToRefreshListAreaFragment<GivingHistoryItem, GivingHistoryArea, GivingHistoryFragment, GivingHistoryHolder>> createAdapter(Bundle savedInstanceState) {
        return new GivingHistoryAdapter(this);
    }

    @Override
    protected int getFragmentLayoutId() {
        return R.layout.fragment_giving_history;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // The toolbar is looked up in the view returned by the base class, so that view must
        // contain R.id.toolbar or the next line throws.
        final Toolbar mToolbar = rootView.findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.activity_thub_giving_history_title);
        mToolbar.setNavigationOnClickListener(v -> owner.onBackPressed());

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back to this screen logs the area again.
        Stats.logArea(owner.getChurch(), getArea());
    }

    /**
     * Gives every row the same left, right and bottom gap but only the first row a top gap, so
     * rows are one gap apart rather than two. With an offset of 48 px, row 0 gets top 48 and
     * bottom 48, and row 1 gets top 0, leaving 48 px between them.
     */
    private static class ItemOffsetDecoration extends RecyclerView.ItemDecoration {

        private final int mItemOffset;

        public ItemOffsetDecoration(int itemOffset) {
            mItemOffset = itemOffset;
        }

        public ItemOffsetDecoration(@NonNull Context context, @DimenRes int itemOffsetId) {
            this(context.getResources().getDimensionPixelSize(itemOffsetId));
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, RecyclerView parent, @NonNull RecyclerView.State state) {
            // A view that has no layout position yet gets -1 here and so gets no top gap.
            int position = parent.getChildLayoutPosition(view);
            outRect.top = position == 0 ? mItemOffset : 0;
            outRect.right = mItemOffset;
            outRect.left = mItemOffset;
            outRect.bottom = mItemOffset;
        }
    }


    public class GivingHistoryAdapter extends AbstractAreaItemsAdapter<GivingHistoryItem, GivingHistoryArea, GivingHistoryHolder, GivingHistoryFragment> {

        @NonNull
        @Override
        public GivingHistoryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ListitemGivingHistoryBinding binding = ListitemGivingHistoryBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);

            return new GivingHistoryHolder(binding, fragment);
        }

        public GivingHistoryAdapter(GivingHistoryFragment fragment) {
            super(fragment);
        }
    }

    public class GivingHistoryHolder extends AreaItemHolder<GivingHistoryItem, ListitemGivingHistoryBinding, GivingHistoryAdapter, GivingHistoryFragment> {

        private Church church;

        public GivingHistoryHolder(ListitemGivingHistoryBinding binding, GivingHistoryFragment  fragment) {
            super(binding, fragment);
        }

        @Override
        public void bindViewEntry() {

            String currency;
            try {
                // Uppercasing lets a code such as "usd" resolve. An unknown code or a null
                // currency throws, which the catch below absorbs. The symbol depends on the
                // default locale.
                currency = Currency.getInstance(entry.getCurrency().toUpperCase()).getSymbol();
            } catch (Exception e) {
                Log.w(getLogTag(), "ID: " + entry.getId() + ", CURRENCY " + entry.getCurrency());
                // A blank symbol keeps the currency view filled so the row still lays out.
                currency = " ";
            }

            // Uses the default locale's grouping and at most two decimals, with no forced minimum,
            // so 1234.567 shows as "1,234.57" in a US locale and 25.0 as "25".
            NumberFormat currencyFormat = NumberFormat.getInstance();
            currencyFormat.setMaximumFractionDigits(2);

            binding.currency.setText(currency);
            binding.amount.setText(currencyFormat.format(entry.getAmount()));
            binding.date.setText(DateUtils.formatShortDate(GivingHistoryFragment.this.owner,entry.getDate()));

            String cardType = entry.getBrand();

            // Brands over 15 characters keep their first 13 and get an ellipsis appended. A
            // 20-character brand becomes 13 characters plus the ellipsis.
            if(cardType == null)
                cardType="";
            else if(cardType.length()>15)
                cardType = cardType.substring(0,13)+"\u2026";

            String sourceAndStatus, accessibilitySourceAndStatus;
            // Card and bank entries show the shortened brand and last four digits, so "VISA" with
            // "4242" becomes "Visa *4242" after the case change below. Other payment types show
            // the type and the untruncated brand.
            if("card".equals(entry.getPaymentType())){
                sourceAndStatus = String.format("%1$s *%2$s",cardType,entry.getCard4());
                // The spoken text keeps the full brand rather than the shortened cardType.
                accessibilitySourceAndStatus = entry.getBrand()+" *"+entry.getCard4();
            } else if("bank".equals(entry.getPaymentType())){
                sourceAndStatus = String.format("%1$s *%2$s",cardType,entry.getCard4());
                accessibilitySourceAndStatus = entry.getBrand()+" *"+entry.getCard4();
            } else {
                sourceAndStatus = String.format("%1$s *%2$s",entry.getPaymentType(),entry.getBrand());
                // For other payment types the spoken text joins the type and the shortened brand
                // with " / ".
                accessibilitySourceAndStatus = entry.getPaymentType()+" / "+cardType;
            }
            // Capitalises the first character and lowercases the rest, so "ACH *Visa" becomes "Ach
            // *visa". Each branch's format string contains " *", so the string is never empty and
            // substring(0,1) cannot fail.
            sourceAndStatus = sourceAndStatus.substring(0,1).toUpperCase()+sourceAndStatus.substring(1).toLowerCase();
            binding.sourceAndStatus.setText(sourceAndStatus);
            // The hint carries the text meant for accessibility, which differs from the visible
            // text.
            binding.sourceAndStatus.setHint(accessibilitySourceAndStatus);

            binding.fund.setText(entry.getFund());
        }
    }

}
