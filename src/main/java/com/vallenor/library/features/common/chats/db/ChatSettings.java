/*
 * A Room row keyed by client type and chat id, so one chat id under two clients makes two rows.
 * The identity, church and organization ids are fixed at construction. Only the three mute fields
 * have setters, so a loaded row can be changed and written back by a replacing insert.
 */
package com.vallenor.library.features.common.chats.db;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.ColumnInfo;
import androidx.room.Entity;

import java.time.ZonedDateTime;

/**
 * The notification settings of one chat, as last synchronised with the server subscriptions.
 * mutedFor: 0 not muted, a positive number of seconds muted until mutedUntil, -1 muted with no
 * end. allowMentions: mentions still notify while muted.
 */
@Entity(tableName = "ChatSettings", primaryKeys = {"client_type", "chat_id"})
public class ChatSettings {

    @NonNull
    @ColumnInfo(name = "client_type")
    private String clientType;

    @NonNull
    @ColumnInfo(name = "chat_id")
    private String chatId;

    @NonNull
    @ColumnInfo(name = "organization_id")
    private String organizationId;

    @NonNull
    @ColumnInfo(name = "church_id")
    private String churchId;

    // Seconds: 0, a positive period, or -1.
    @ColumnInfo(name = "muted_for")
    private int mutedFor;

    // Room has no built-in ZonedDateTime column, so the database needs a type converter for this
    // field. The settings screen leaves it null for 0 and -1.
    @Nullable
    @ColumnInfo(name = "muted_until")
    private ZonedDateTime mutedUntil;

    @ColumnInfo(name = "allow_mentions")
    private boolean allowMentions;

    // Room reads rows through this constructor by matching parameter names to fields. Values are
    // taken as given, with no check that mutedUntil agrees with mutedFor.
    public ChatSettings(@NonNull String clientType, @NonNull String chatId, @NonNull String organizationId, @NonNull String churchId,
                        int mutedFor, @Nullable ZonedDateTime mutedUntil, boolean allowMentions) {
        this.clientType = clientType;
        this.chatId = chatId;
        this.organizationId = organizationId;
        this.churchId = churchId;
        this.mutedFor = mutedFor;
        this.mutedUntil = mutedUntil;
        this.allowMentions = allowMentions;
    }

    @NonNull
    public String getClientType() {
        return clientType;
    }

    @NonNull
    public String getChatId() {
        return chatId;
    }

    @NonNull
    public String getOrganizationId() {
        return organizationId;
    }

    @NonNull
    public String getChurchId() {
        return churchId;
    }

    public int getMutedFor() {
        return mutedFor;
    }

    public void setMutedFor(int mutedFor) {
        this.mutedFor = mutedFor;
    }

    @Nullable
    public ZonedDateTime getMutedUntil() {
        return mutedUntil;
    }

    public void setMutedUntil(@Nullable ZonedDateTime mutedUntil) {
        this.mutedUntil = mutedUntil;
    }

    public boolean getAllowMentions() {
        return allowMentions;
    }

    public void setAllowMentions(boolean allowMentions) {
        this.allowMentions = allowMentions;
    }
}
