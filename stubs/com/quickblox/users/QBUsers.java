// Stand-in for the QuickBlox SDK's QBUsers: sign-up, sign-in (the REST session), sign-out, update
// and queries of chat accounts, answered by the in-process server. Sign-in and sign-up answer a new
// QBUser with the account's id; the QBUser they are given is left as it is.
package com.quickblox.users;

import com.quickblox.core.request.QBPagedRequestBuilder;
import com.quickblox.core.server.InProcessServer;
import com.quickblox.core.server.Performer;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.Collection;

public final class QBUsers {
    private QBUsers() {
    }

    /** Unknown login or wrong password: onError with http status 401. */
    public static Performer<QBUser> signIn(final QBUser user) {
        return new Performer<>(() -> InProcessServer.signIn(user));
    }

    /** A login already taken, or no login or password: onError with http status 422. */
    public static Performer<QBUser> signUp(final QBUser user) {
        return new Performer<>(() -> InProcessServer.signUp(user));
    }

    public static Performer<Void> signOut() {
        return new Performer<>(() -> {
            InProcessServer.signOut();
            return null;
        });
    }

    /** Updates the signed-in user; a new password needs the current one as oldPassword. */
    public static Performer<QBUser> updateUser(final QBUser user) {
        return new Performer<>(() -> InProcessServer.updateUser(user));
    }

    public static Performer<ArrayList<QBUser>> getUsersByIDs(final Collection<Integer> ids,
                                                           final QBPagedRequestBuilder builder) {
        return new Performer<>(() -> InProcessServer.getUsers(ids, builder));
    }

    public static Performer<ArrayList<QBUser>> getUsers(final QBPagedRequestBuilder builder) {
        return new Performer<>(() -> InProcessServer.getUsers(null, builder));
    }
}
