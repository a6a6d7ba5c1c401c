package com.vallenor.library.features.common.chats;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vallenor.library.model.Chat;
import com.vallenor.library.model.Church;

import java.util.Map;

/**
 * An area that holds the chats of one chat client: it makes the chats from the chats API's data
 * and tells the API which client asks.
 * <p>
 * A Java interface, so that areas inherit getChurch() from AbstractArea and Kotlin callers still
 * write {@code area.church}.
 */
public interface ChatAwareArea {

    @NonNull
    Church getChurch();

    /**
     * The headers every chats API call of this area sends, e.g. {"client": "groups"}.
     */
    @NonNull
    Map<String, String> getRepositoryHeaders();

    /**
     * The chat of the data, or null when this area does not show it.
     */
    @Nullable
    Chat createChat(@NonNull AppsChatsChatInfoDTO chatInfo);

    /**
     * The chat with the id among the area's loaded chats.
     */
    @Nullable
    Chat getChat(@NonNull String chatId);
}
