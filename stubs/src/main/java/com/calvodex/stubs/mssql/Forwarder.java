/*
 * Part of a stand-in for SQL Server (own code, not a vendor driver): hands each call on a JDBC
 * interface to the public method of the same signature on a plain object, so that the stand-in
 * writes only the methods the tools call. Any other method fails with
 * SQLFeatureNotSupportedException.
 */
package com.calvodex.stubs.mssql;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.SQLFeatureNotSupportedException;

final class Forwarder implements InvocationHandler
{
    private final Object target;

    private Forwarder(Object target)
    {
        this.target = target;
    }

    static <T> T wrap(Class<T> type, Object target)
    {
        return type.cast(Proxy.newProxyInstance(Forwarder.class.getClassLoader(), new Class<?>[] { type }, new Forwarder(target)));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        if (method.getDeclaringClass() == Object.class)
        {
            switch (method.getName())
            {
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                default:
                    return target.toString();
            }
        }
        Method own;
        try
        {
            own = target.getClass().getMethod(method.getName(), method.getParameterTypes());
        }
        catch (NoSuchMethodException e)
        {
            throw new SQLFeatureNotSupportedException(method.getDeclaringClass().getSimpleName() + "." + method.getName() + " is not supported by the SQL Server stand-in");
        }
        try
        {
            return own.invoke(target, args);
        }
        catch (InvocationTargetException e)
        {
            throw e.getCause();
        }
    }
}
