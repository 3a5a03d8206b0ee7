/*
 * Reads the device's advertising identifier and its limit-ad-tracking flag through Google Play
 * services. getAdvertiserIdData first calls the Play services client library by reflection. It
 * then falls back to binding the advertising id service and reading both values over raw Binder
 * transactions, and it returns an empty instance if both fail. In the service path,
 * GoogleAdServiceConnection passes the binder from the connection callback to the caller through a
 * blocking queue, and GoogleAdInfo wraps it; the order is bind, wait for the binder, run both
 * transactions, then unbind. No result is cached, so every call repeats the lookup.
 */
package co.galvodex.utils

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.atomic.AtomicBoolean

/**
 * This class is used to fetch and wrap the AdvertiserId (also known as GAID) and isLimitTracking
 * values.
 */
class AdvertiserIdData {
    /**
     * Stays null when no lookup succeeded or the source returned no id; only the companion's
     * lookups can set it.
     */
    var androidAdvertiserId: String? = null
        private set
    /**
     * Defaults to false, so the empty fallback instance reports tracking as not limited; the
     * reflection path can still set it to null when the call yields no Boolean.
     */
    var isTrackingLimited: Boolean? = false
        private set


    companion object {

        private const val TAG = "AdvertiserIdData"
        private const val CONNECTION_RESULT_SUCCESS = 0

        /**
         * Each step runs only if the previous one returned null, and an empty instance, never
         * null, comes back when both fail. Example: without the Play services library on the
         * classpath, the reflection lookup returns null and the service binding is tried next.
         */
        fun getAdvertiserIdData(context: Context): AdvertiserIdData {
            var advertiserData =
                getAndroidIdViaReflection(context)
            if (advertiserData == null) {
                advertiserData =
                    getAndroidIdViaService(context)
                if (advertiserData == null) {
                    advertiserData = AdvertiserIdData()
                }
            }
            return advertiserData
        }

        /**
         * A missing class or method or a throwing invoke returns null instead of a partial result;
         * a return value of the wrong type fails the cast, is caught below and also yields null.
         */
        private fun getAndroidIdViaReflection(context: Context): AdvertiserIdData? {
            return try {
                val clientClassName = "com.google.android.gms.ads.identifier.AdvertisingIdClient"
                val methodGetInfo = ReflectionUtil.getMethodQuietly(
                    clientClassName,
                    "getAdvertisingIdInfo",
                    Context::class.java
                ) ?: return null
                // The null receiver makes this a static call to getAdvertisingIdInfo.
                val advertisingInfo =
                    ReflectionUtil.invokeMethodQuietly(null, methodGetInfo, context)
                        ?: return null
                val methodGetId = ReflectionUtil.getMethodQuietly(
                    advertisingInfo.javaClass,
                    "getId"
                )
                val methodIsLAT = ReflectionUtil.getMethodQuietly(
                    advertisingInfo.javaClass,
                    "isLimitAdTrackingEnabled"
                )
                // Both getters must exist before anything is stored, so the caller never gets an
                // object with only one field filled from this path.
                if (methodGetId == null || methodIsLAT == null) {
                    return null
                }
                val advertiserData = AdvertiserIdData()
                advertiserData.androidAdvertiserId =
                    (ReflectionUtil.invokeMethodQuietly(
                        advertisingInfo,
                        methodGetId
                    ) as String?)
                advertiserData.isTrackingLimited =
                    (ReflectionUtil.invokeMethodQuietly(
                        advertisingInfo,
                        methodIsLAT
                    ) as Boolean?)
                advertiserData
            } catch (e: Exception) {
                Logger.e(TAG, e.message ?: e.toString())
                null
            }
        }

        private fun isGooglePlayServicesAvailable(context: Context): Boolean {
            val classUtil = "com.google.android.gms.common.GooglePlayServicesUtil"
            val methodUtil = ReflectionUtil.getMethodQuietly(
                classUtil, "isGooglePlayServicesAvailable", Context::class.java
            ) ?: return false

            val code = ReflectionUtil.invokeMethodQuietly(null, methodUtil, context)
            return code is Int && code == CONNECTION_RESULT_SUCCESS
        }

        private fun getAndroidIdViaService(context: Context): AdvertiserIdData? {
            val connection = GoogleAdServiceConnection()
            val intent =
                Intent("com.google.android.gms.ads.identifier.service.START")
            // Restricting the intent to the Play services package keeps the implicit action from
            // resolving to another app's service.
            intent.setPackage("com.google.android.gms")

            // The service connection is always unbound in the finally block
            return if (context.bindService(
                    intent,
                    connection,
                    Context.BIND_AUTO_CREATE
                )
            ) {
                try {
                    // getBinder blocks until onServiceConnected delivers the binder; that callback
                    // arrives on the main thread, so this path must run on another thread or it
                    // waits forever.
                    val adInfo = GoogleAdInfo(connection.getBinder())
                    val advertiserData = AdvertiserIdData()
                    advertiserData.androidAdvertiserId = adInfo.advertiserId
                    advertiserData.isTrackingLimited = adInfo.isTrackingLimited
                    advertiserData
                } catch (e: Exception) {
                    // A failed transaction or remote exception is logged and turned into null, and
                    // the caller then falls back to an empty instance.
                    Logger.e(TAG, e.message ?: e.toString())
                    null
                } finally {
                    context.unbindService(connection)
                }
            } else null
        }
    }

    /**
     * Feeds the debug log line in the waterfall request and prints both fields, nulls included.
     */
    override fun toString(): String {
        return "aaid::$androidAdvertiserId isTrackingLimited::$isTrackingLimited"
    }

    /**
     * Hands the binder from the framework's callback to the thread waiting in getBinder.
     */
    private class GoogleAdServiceConnection : ServiceConnection {
        private val consumed =
            AtomicBoolean(false)
        private val queue =
            LinkedBlockingDeque<IBinder>()

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            try {
                // put on an unbounded deque does not block, so the callback returns at once.
                queue.put(service)
            } catch (ignored: InterruptedException) {
                //Impossible because the queue is unbounded
            }
        }

        /**
         * A disconnect adds nothing to the queue, so a caller already blocked in getBinder keeps
         * waiting.
         */
        override fun onServiceDisconnected(name: ComponentName) {}

        fun getBinder(): IBinder {
            if (consumed.compareAndSet(
                    true,
                    true
                )
            ) throw IllegalStateException("Binder already consumed")
            // take blocks with no timeout until a binder has been queued.
            return queue.take()
        }
    }

    /**
     * Minimal client for the advertising id service, in which each property performs one
     * synchronous transaction on the wrapped binder.
     */
    private class GoogleAdInfo(private val binder: IBinder) : IInterface {
        companion object {
            // Transaction codes of the advertising id service
            private const val FIRST_TRANSACTION_CODE = 1
            private const val SECOND_TRANSACTION_CODE = 2
        }

        override fun asBinder(): IBinder {
            return binder
        }

        // See advertiser id service code
        val advertiserId: String?
            get() {
                // Each read obtains a request and a reply parcel and recycles both in finally,
                // even when transact or readException throws.
                val data =
                    Parcel.obtain()
                val reply =
                    Parcel.obtain()
                return try {
                    // The interface token must match the descriptor the service checks, or the
                    // call is rejected.
                    data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService")
                    binder.transact(
                        FIRST_TRANSACTION_CODE,
                        data,
                        reply,
                        0
                    )
                    // readException rethrows any exception the service wrote into the reply, so
                    // the string is read only after a successful call.
                    reply.readException()
                    reply.readString()
                } finally {
                    reply.recycle()
                    data.recycle()
                }
            }

        // See advertiser id service code
        val isTrackingLimited: Boolean
            get() {
                val data =
                    Parcel.obtain()
                val reply =
                    Parcel.obtain()
                return try {
                    data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService")
                    data.writeInt(1)
                    binder.transact(
                        SECOND_TRANSACTION_CODE,
                        data,
                        reply,
                        0
                    )
                    reply.readException()
                    // Any nonzero int in the reply means tracking is limited, and 0 means it is
                    // not.
                    0 != reply.readInt()
                } finally {
                    reply.recycle()
                    data.recycle()
                }
            }
    }
}
