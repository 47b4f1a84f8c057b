/*
 * Backs one mock bean instance: it creates the bean implementation object, exposes it through a
 * dynamic proxy of the component interface, and forwards each call on that proxy to the bean
 * method with the same name and parameter types. HomeProxy runs setContext, ejbCreate and
 * ejbPostCreate in that order before returning getEjbObject. Every reflective call goes through
 * callMethod, which decides whether a missing method is skipped or raises CreateException.
 */
package org.lanvotro.mock.ejb;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.EntityContext;
import javax.ejb.SessionContext;

@SuppressWarnings("all")
class EJBProxy implements InvocationHandler {

    private static final Class[] SET_ENTITY_CONTEXT_PARAMS =
        new Class[] { EntityContext.class };

    private static final Class[] SET_SESSION_CONTEXT_PARAMS =
        new Class[] { SessionContext.class };

    private final MockEJBBase ejb;
    private final Object underlyingObject;
	private Object ejbObject;

    public EJBProxy(MockEJBBase ejb) {
        this.ejb = ejb;
        this.underlyingObject = ejb.newImplObj();
    }

    /**
     * Returns the mock EJBObject or EJBLocalObject.
     */
    public Object getEjbObject() {
        // Built lazily and cached, so setContext and the caller of getEjbObject see the same proxy
        // object.
        if (this.ejbObject == null)
            this.ejbObject = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { this.ejb.remoteOrLocalInterface }, this);
        return this.ejbObject;
    }

    protected void ejbCreate(Class[] paramTypes, Object[] args) throws Throwable {
        // Only a create with arguments needs a matching public ejbCreate; create(String) without
        // ejbCreate(String) fails, while a missing ejbCreate() is skipped.
        boolean strict = paramTypes.length > 0;
        this.callMethod("ejbCreate", paramTypes, args, strict);
    }

    protected void ejbPostCreate(Class[] paramTypes, Object[] args) throws Throwable {
        this.callMethod("ejbPostCreate", paramTypes, args, false);
    }

    protected void setContext() throws Throwable {
        // The proxy must exist before the context setter runs, so the bean can already read its
        // own EJBObject or EJBLocalObject from the context.
        Object bean = this.getEjbObject();
        if (this.ejb.isSessionBean()) {
            MockSessionContext sessionContext = this.ejb.getSessionContext();
            if (this.ejb.isLocal())
                sessionContext.setEJBLocalObject((EJBLocalObject)bean);
            else
                sessionContext.setEJBObject((EJBObject)bean);
            this.callMethod("setSessionContext",
                SET_SESSION_CONTEXT_PARAMS, new Object[] { sessionContext }, true);
        }
        else if (this.ejb.isEntityBean()) {
            MockEntityContext entityContext = this.ejb.getEntityContext();
            if (this.ejb.isLocal())
                entityContext.setEJBLocalObject((EJBLocalObject)bean);
            else
                entityContext.setEJBObject((EJBObject)bean);
            this.callMethod("setEntityContext",
                SET_ENTITY_CONTEXT_PARAMS, new Object[] { entityContext }, true);
        }
    }

    /**
     * Invokes the named method on the bean implementation. If the method is
     * missing, returns <code>null</code> unless <code>strict</code> is set,
     * in which case a {@link CreateException} is thrown.
     */
    private Object callMethod(String methodName, Class[] paramTypes,
        Object[] args, boolean strict) throws Throwable {
        Class claz = this.underlyingObject.getClass();
        Method method;
        try {
            // getMethod sees only public methods, inherited ones included; any lookup failure
            // lands in the catch below.
            method = claz.getMethod(methodName, paramTypes);
        } catch (Exception e) {
            if (!strict)
                return null;
            CreateException exc = new CreateException(Messages.format(Messages.CANNOT_FIND_REQUIRED_METHOD,
                new String[] { this.makeMethodStr(methodName, paramTypes), claz.toString() }));
            exc.initCause(e);
            throw exc;
        }
        
        try {
            return method.invoke(this.underlyingObject, args);
        } catch (InvocationTargetException e) {
            // Unwrapping rethrows the bean's own exception unchanged, so callers see exactly what
            // the bean threw.
            throw e.getTargetException();
        } catch (Exception x) {
            // Remaining reflective failures, such as wrong argument types or access errors, are
            // reported as CreateException carrying the original as cause.
            String[] msgParams = new String[] {
                this.makeMethodStr(methodName, paramTypes),
                this.ejb.beanImpl.getName(), x.toString() };
            CreateException exc =
                new CreateException(Messages.format(Messages.FAILED_TO_INVOKE, msgParams));
            exc.initCause(x);
            throw exc;
        }
    }

    /**
     * Creates  a string representation of the specified method.
     */
    private String makeMethodStr(String mname, Class[] paramTypes) {
        StringBuffer sb = new StringBuffer(mname);
        sb.append('(');
        if (paramTypes != null) {
            for (int i = 0; i < paramTypes.length; i++) {
                sb.append(paramTypes[i].getName());
                sb.append(',');
            }
        }
        // The trailing comma becomes the closing parenthesis: ejbCreate with String and int gives
        // ejbCreate(java.lang.String,int), and with no parameters the '(' is kept and ')'
        // appended, giving ejbCreate().
        int lastChar = sb.length() - 1;
        if (sb.charAt(lastChar) == ',')
            sb.setCharAt(lastChar, ')');
        else
            sb.append(')');
        return sb.toString();
    }

    public Object invoke(Object proxy, Method method, Object[] args)
    throws Throwable {
        // Strict lookup: a component method the bean does not declare publicly fails with
        // CreateException.
        return this.callMethod(method.getName(), method.getParameterTypes(), args, true);
    }
}
