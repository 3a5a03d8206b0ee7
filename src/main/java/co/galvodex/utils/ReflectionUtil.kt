package co.galvodex.utils

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

/**
 * Reflection helpers that turn lookup and invocation failures into null instead of throwing.
 */
object ReflectionUtil {
    /**
     * Loads a method from a class quietly. Returns null on error.
     *
     * @param clazz      Class to load the method from.
     * @param methodName Name of the method.
     * @param params     Parameter types for the method.
     * @return The method or null.
     */
    fun getMethodQuietly(
        clazz: Class<*>,
        methodName: String,
        vararg params: Class<*>?
    ): Method? {
        return try {
            // getMethod finds only public methods, inherited ones included; only
            // NoSuchMethodException is mapped to null.
            clazz.getMethod(methodName, *params)
        } catch (exception: NoSuchMethodException) {
            null
        }
    }

    /**
     * Loads a method quietly. Returns null on error.
     *
     * @param className the name of the class containing the method
     * @param methodName the name of the method we're trying to load
     * @return successfully loaded method or null
     */
    fun getMethodQuietly(
        className: String?, methodName: String,
        vararg params: Class<*>?
    ): Method? {
        return try {
            // A class absent at runtime, such as Play Services not being bundled, yields null.
            getMethodQuietly(
                Class.forName(className),
                methodName,
                *params
            )
        } catch (exception: ClassNotFoundException) {
            null
        }
    }

    /**
     * Invokes a method quietly. Returns null on error.
     *
     * @param receiver Receiver of the method call.
     * @param method   Method to be called.
     * @param args     Arguments for the method call.
     * @return Return value of the method or null.
     */
    fun invokeMethodQuietly(
        receiver: Any?,
        method: Method,
        vararg args: Any?
    ): Any? {
        return try {
            // Null is ambiguous: a failure, a void method and a null return all look the same.
            // Exceptions thrown inside the method arrive as InvocationTargetException and also
            // become null.
            method.invoke(
                receiver,
                *args
            )
        } catch (exception: IllegalAccessException) {
            null
        } catch (exception: InvocationTargetException) {
            null
        }
    }
}
