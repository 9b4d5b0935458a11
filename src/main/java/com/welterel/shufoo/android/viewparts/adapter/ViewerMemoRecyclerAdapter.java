/*
 * Shows trimmed memo image files, newest first, and pairs each file with a memo by parsing its
 * file name. The files set the item count, while the memo list only supplies click data and delete
 * state and can be replaced with updateItems. The three hook methods throw AbstractMethodError
 * unless a subclass overrides them. Binding calls onMemoDeleteCheck for deleted memos, and taps go
 * to onTrimViewClicked or onTrimDelIconClicked.
 */
package com.welterel.shufoo.android.viewparts.adapter;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.api.mapper.MetaDetailMapper;
import com.welterel.shufoo.android.entities.MetaMemo;
import com.welterel.shufoo.android.helper.UiHelper;
import com.welterel.shufoo.android.viewer.helper.TrimMemoHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class ViewerMemoRecyclerAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private int mChirashiImageScale;
    private LayoutInflater mLayoutInflater;
    private List<MetaMemo> mMetaMemoList;
    private File[] mTrims;
    private String mShopId;

    public ViewerMemoRecyclerAdapter(Context context, File[] trims, String shopId,
                                     List<MetaMemo> metaMemoList) {
        mChirashiImageScale = 0;
        // Sorts the caller's array in place by last-modified time, descending, so position 0 is
        // the most recently written file. The sort is stable, so files with equal times keep their
        // input order.
        Arrays.sort(trims, new Comparator<File>() {
            @Override
            public int compare(File file1, File file2) {
                Date date1 = new Date(file1.lastModified());
                Date date2 = new Date(file2.lastModified());
                return date2.compareTo(date1);
            }
        });
        mTrims = trims;
        mShopId = shopId;

        mLayoutInflater = LayoutInflater.from(context);
        mMetaMemoList = metaMemoList;
        // 画像サイズ（dpからpxに変換）
        float dalpha = context.getResources().getDisplayMetrics().density;
        // 140 dp in pixels: on a density of 3.0 this is 420, the square bound that images are
        // resized into.
        mChirashiImageScale = (int) (140 * dalpha);
    }

    // abstracts
    protected void onMemoDeleteCheck(MetaMemo memo) {
        // Called from binding for each memo already marked deleted, so a subclass must override
        // this throwing body.
        throw new AbstractMethodError();
    }

    /**
     * Receives the MetaContent built for a tapped image, which points at the local file and
     * carries the content ID parsed from its name.
     */
    protected void onTrimViewClicked(MetaDetailMapper.MetaContent content,
                                     String chirashiContentId, String shopId) {
        throw new AbstractMethodError();
    }

    protected void onTrimDelIconClicked(View v, MetaMemo memo) {
        throw new AbstractMethodError();
    }

    protected void updateItems(List<MetaMemo> items) {
        // Clears and refills the same list object, so the list given to the constructor changes
        // too; no change notification is sent here.
        mMetaMemoList.clear();
        mMetaMemoList.addAll(items);
    }

    @Override
    public ViewerMemoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewerMemoHolder(mLayoutInflater.inflate(R.layout.view_trim_memo_frame, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindTrimViewHolder((ViewerMemoHolder) holder, position);
    }

    private void onBindTrimViewHolder(final ViewerMemoHolder holder, int position) {
        View itemView = holder.itemView;
        UiHelper.safeSetVisibility(itemView, itemView.getId(), View.VISIBLE);
        final File file = mTrims[position];
        // ファイル名は "<contentId>_<suffix>.<拡張子>" の形式
        String[] nameParts = file.getName().split("_");
        // For "123_4.jpg" contentId is "123" and suffix is "4". Each name must contain an
        // underscore, or nameParts[1] throws.
        final String contentId = nameParts[0];
        final String suffix = nameParts[1].split("\\.")[0];
        ImageView mTrimMemoPhotoImage = holder.trimMemoImage;
        // Picasso loads asynchronously and scales the image to fit inside the square without
        // cropping.
        Picasso.get().load(file).resize(this.mChirashiImageScale,
                this.mChirashiImageScale).centerInside().into(mTrimMemoPhotoImage);

        // Matching uses the current memo list, so updateItems changes which files get a memo.
        final MetaMemo memo = TrimMemoHelper.memoWithContentId(mMetaMemoList, contentId, suffix);
        // A file with no matching memo still shows its image, but this bind clears the listeners
        // and resets the delete icon.
        if (memo == null) {
            mTrimMemoPhotoImage.setOnClickListener(null);
            holder.metaMemoDeleteIcon.setImageResource(R.mipmap.meta_memo_delete_icon);
            holder.metaMemoDeleteIcon.setOnClickListener(null);
            return;
        }
        // Runs on every bind, so scrolling a deleted item back into view calls the hook again.
        if (memo.isDeleted()) {
            onMemoDeleteCheck(memo);
        }

        mTrimMemoPhotoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The content is built at tap time from the memo's current values, with the image
                // URL formed as "file:" plus the absolute path.
                MetaDetailMapper.Shop shop = new MetaDetailMapper.Shop();
                shop.id = mShopId;
                shop.name = memo.getShopName();

                MetaDetailMapper.MetaContent content = new MetaDetailMapper.MetaContent();
                content.type = "viewer";
                content.chirashiContentId = contentId;
                content.imageUrl = "file:" + file.getAbsolutePath();
                content.taxIncluded = "0";
                content.shop = new ArrayList<>();
                content.shop.add(shop);
                content.validityStartTime = memo.getStartTime();
                content.validityEndTime = memo.getEndTime();

                onTrimViewClicked(content, contentId, mShopId);
            }
        });
        // Both icon states are set on every bind because holders are recycled and would otherwise
        // keep the previous item's icon.
        holder.metaMemoDeleteIcon.setImageResource(memo.isDeleted() ? R.mipmap.meta_memo_delete_icon_on : R.mipmap.meta_memo_delete_icon);
        holder.metaMemoDeleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTrimDelIconClicked(holder.itemView, memo);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts files, not memos, so a file without a memo still gets a row.
        return this.mTrims.length;
    }

    /**
     * Caches the two image views found once in view_trim_memo_frame.
     */
    private static class ViewerMemoHolder extends RecyclerView.ViewHolder {
        private ImageView metaMemoDeleteIcon;
        private ImageView trimMemoImage;

        public ViewerMemoHolder(View view) {
            super(view);
            this.trimMemoImage = view.findViewById(R.id.trimMemoImage);
            this.metaMemoDeleteIcon = view.findViewById(R.id.metaMemoDeleteIcon);
        }
    }
}
