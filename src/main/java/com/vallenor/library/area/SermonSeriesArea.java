package com.vallenor.library.area;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vallenor.library.features.podcasts.PodCastsRepository;
import com.vallenor.library.features.sermonseries.SermonSeriesFragment;
import com.vallenor.library.model.Entry;
import com.vallenor.library.model.PodCast;
import com.vallenor.library.repository.FeedRepository;
import com.vallenor.library.util.StringUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * One sermon series: a feed of episodes (PodCast entries, read by PodCastsRepository) whose
 * title is the series' title. It is an entry of its sermon series list (SermonSeriesListArea,
 * whose repository adds every series to the church so it is found by its id) and an area of its
 * own, shown by SermonSeriesFragment.
 * <p>
 * Java, not Kotlin: the entry's church, id and title are AbstractArea's getters.
 */
public class SermonSeriesArea extends AbstractFeedArea<PodCast, SermonSeriesFragment> implements Entry {

    public static final String AREA_TYPE = "sermonseries";

    private final Map<String, String> statLogParamters = new HashMap<>();
    @Nullable
    private String areaId;
    @Nullable
    private Date date;
    @Nullable
    private String imageURL;
    @Nullable
    private String squareImageURL;
    @Nullable
    private String summary;

    public SermonSeriesArea(@NonNull com.vallenor.library.model.Church church, @NonNull String id) {
        super(church, AREA_TYPE, id, null);
    }

    /**
     * PodCastsRepository is one shared object. The cast is unchecked because of type erasure;
     * its item type is PodCast.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @NonNull
    @Override
    public FeedRepository<AbstractBasicFeedArea<PodCast>, PodCast> getRepository() {
        return (FeedRepository) PodCastsRepository.INSTANCE;
    }

    @Nullable
    @Override
    public SermonSeriesFragment getFragment() {
        return SermonSeriesFragment.newInstance(getArguments());
    }

    // region Entry (church, id, title and arguments are the area's)

    @NonNull
    @Override
    public Map<String, String> getStatLogParamters() {
        return statLogParamters;
    }

    /**
     * As an entry, the series belongs to its sermon series list.
     */
    @Nullable
    @Override
    public String getAreaId() {
        return areaId;
    }

    @Override
    public void setAreaId(@Nullable String areaId) {
        this.areaId = areaId;
    }

    @Nullable
    @Override
    public String getSummary() {
        return summary;
    }

    public void setSummary(@Nullable String summary) {
        this.summary = summary;
    }

    @Nullable
    @Override
    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(@Nullable String imageURL) {
        this.imageURL = imageURL;
    }

    @Nullable
    public String getSquareImageURL() {
        return squareImageURL;
    }

    public void setSquareImageURL(@Nullable String squareImageURL) {
        this.squareImageURL = squareImageURL;
    }

    @Nullable
    @Override
    public String getVideoURL() {
        return null;
    }

    @Nullable
    @Override
    public Date getDate() {
        return date;
    }

    public void setDate(@Nullable Date date) {
        this.date = date;
    }

    @Override
    public boolean hasImageURL() {
        return StringUtils.isNotBlank(imageURL);
    }

    @Override
    public boolean hasVideoURL() {
        return false;
    }

    // endregion
}
