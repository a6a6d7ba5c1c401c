package com.vallenor.library.features.groupchats;

import com.vallenor.library.features.thub.THubManager;
import com.vallenor.library.model.User;

/** TEMPORARY until the sign-in stand-in lands: the stub server's member p-1 / t-1 of org 501. */
final class SignIn {
    private SignIn() {
    }

    static void signIn() {
        if (THubManager.INSTANCE.getUser() != null) {
            return;
        }
        User user = new User("t-1", "me@example.org", null, "Sam", "Rivera");
        user.setPeopleUserId("p-1");
        user.setOrganizationId("501");
        try {
            java.lang.reflect.Field field = THubManager.class.getDeclaredField("user");
            field.setAccessible(true);
            field.set(null, user);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
