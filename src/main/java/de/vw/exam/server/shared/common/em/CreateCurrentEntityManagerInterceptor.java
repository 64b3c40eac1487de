/*
 * Wraps a bean call in a fresh entity manager scope for the session found in the call's arguments.
 * It creates the scope before proceeding, closes it with commit when the call returns, and closes
 * it with rollback on any throwable.
 */
package de.vw.exam.server.shared.common.em;

import de.vw.exam.server.common.em.ExamEntityManagerProvider;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

/**
 * Gives each intercepted call its own current EntityManager and transaction for the session named
 * by the call's first String argument. The transaction is committed when the call returns and
 * rolled back when it throws. A nested call of the same session gets its own EntityManager, and
 * the outer one is current again afterwards.
 */
public class CreateCurrentEntityManagerInterceptor {

    @AroundInvoke
    public Object createCurrentEntityManager(final InvocationContext ctx) throws Exception {
        final String sessionId = findSessionId(ctx.getParameters());
        // Calls with no String argument run without an entity manager of their own.
        if (sessionId == null) {
            return ctx.proceed();
        }
        final ExamEntityManagerProvider provider = ExamEntityManagerProvider.getInstance(sessionId);
        provider.createCurrentEntityManager();
        final Object result;
        try {
            result = ctx.proceed();
        } catch (final Throwable t) {
            try {
                provider.closeCurrentEntityManager(false);
            } catch (final RuntimeException rollbackError) {
                // A failing rollback is attached as a suppressed exception, so the caller still
                // sees the call's own exception.
                t.addSuppressed(rollbackError);
            }
            throw t;
        }
        provider.closeCurrentEntityManager(true);
        return result;
    }

    private static String findSessionId(final Object[] parameters) {
        if (parameters != null) {
            for (final Object parameter : parameters) {
                // The first String argument is taken as the session id, whatever its position;
                // later String arguments are ignored.
                if (parameter instanceof String) {
                    return (String) parameter;
                }
            }
        }
        return null;
    }
}
