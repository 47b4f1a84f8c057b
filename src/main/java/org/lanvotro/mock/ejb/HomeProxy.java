package org.lanvotro.mock.ejb;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Implements a mock home interface.
 */
@SuppressWarnings("all")
class HomeProxy implements InvocationHandler {
	/**
	 * Shared by every bean this home creates.
	 */
	private MockEJBBase ejb;

	/**
	 * Object created via {@link #createHomeObject(MockEJBBase)}.
	 */
	private HomeProxy (MockEJBBase ejb) {
		this.ejb = ejb;		
	}

	/**
	 * When a "create" method is called on the home object, a new bean is
	 * created and its mock component object is returned. All other methods
	 * return <code>null</code>.
	 * Use {@link #createHomeObject(MockEJBBase)} to obtain a home object.
	 */
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// Any create overload matches by name. Each call builds a new bean in the EJB order
		// setContext, ejbCreate, ejbPostCreate.
		if ("create".equals(method.getName())) {
			EJBProxy ejbProxy = new EJBProxy(this.ejb);
            ejbProxy.setContext();
			ejbProxy.ejbCreate(method.getParameterTypes(), args);
            ejbProxy.ejbPostCreate(method.getParameterTypes(), args);
			return ejbProxy.getEjbObject();
		} 
		// Finders and other home methods yield null; for a primitive return type the proxy then
		// throws NullPointerException.
		return null;
	}
	

	public static Object createHomeObject(MockEJBBase ejb) {
		return Proxy.newProxyInstance(HomeProxy.class.getClassLoader(), new Class[] {ejb.homeInterface}, new HomeProxy(ejb));
	}
}
