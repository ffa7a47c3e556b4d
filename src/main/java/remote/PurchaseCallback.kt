/*
 * Defines a binder callback with three results (cancel, finish and error), each carrying an
 * optional extra string. A Stub subclass on the receiving side gets the transactions and
 * dispatches them to its own overrides. Proxy, which asInterface returns for a remote binder,
 * writes each call into a Parcel and sends it. Both sides must write and read the arguments in the
 * same order after the DESCRIPTOR token, and the companion's codes tie each method to its
 * transaction number.
 */
package remote

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import com.taptap.payment.api.ITapPayment

/**
 * The host's result callback (AIDL style): the host passes its binder as the "callback" extra.
 */
interface PurchaseCallback : IInterface {

    fun onCancel(extra: String?)

    fun onFinish(orderId: String, extra: String?)

    fun onError(error: ITapPayment.Error, extra: String?)

    abstract class Stub : Binder(), PurchaseCallback {

        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        // Answers the framework's INTERFACE_TRANSACTION with the descriptor. Any other code must
        // begin with the matching interface token, or enforceInterface throws.
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            if (code == INTERFACE_TRANSACTION) {
                reply?.writeString(DESCRIPTOR)
                return true
            }
            data.enforceInterface(DESCRIPTOR)
            when (code) {
                TRANSACTION_onCancel -> onCancel(data.readString())
                // Reads in the Proxy's write order: orderId first, which must be non-null here,
                // then extra.
                TRANSACTION_onFinish -> onFinish(data.readString()!!, data.readString())
                TRANSACTION_onError -> onError(ITapPayment.Error.createFromParcel(data), data.readString())
                else -> return super.onTransact(code, data, reply, flags)
            }
            reply?.writeNoException()
            return true
        }

        private class Proxy(private val remote: IBinder) : PurchaseCallback {
            override fun asBinder(): IBinder = remote

            override fun onCancel(extra: String?) = transact(TRANSACTION_onCancel) { writeString(extra) }

            override fun onFinish(orderId: String, extra: String?) = transact(TRANSACTION_onFinish) {
                writeString(orderId)
                writeString(extra)
            }

            override fun onError(error: ITapPayment.Error, extra: String?) = transact(TRANSACTION_onError) {
                error.writeToParcel(this, 0)
                writeString(extra)
            }

            /**
             * Recycles both parcels in finally, so they are freed even when transact throws or
             * readException rethrows an exception reported in the reply.
             */
            private fun transact(code: Int, write: Parcel.() -> Unit) {
                val data = Parcel.obtain()
                val reply = Parcel.obtain()
                try {
                    data.writeInterfaceToken(DESCRIPTOR)
                    data.write()
                    remote.transact(code, data, reply, 0)
                    reply.readException()
                } finally {
                    reply.recycle()
                    data.recycle()
                }
            }
        }

        companion object {
            const val DESCRIPTOR = "remote.PurchaseCallback"
            const val TRANSACTION_onCancel = FIRST_CALL_TRANSACTION
            const val TRANSACTION_onFinish = FIRST_CALL_TRANSACTION + 1
            const val TRANSACTION_onError = FIRST_CALL_TRANSACTION + 2

            @JvmStatic
            fun asInterface(obj: IBinder?): PurchaseCallback? {
                obj ?: return null
                // Returns the Stub itself when the binder lives in this process, so calls skip
                // parceling; otherwise wraps the binder in a Proxy.
                return obj.queryLocalInterface(DESCRIPTOR) as? PurchaseCallback ?: Proxy(obj)
            }
        }
    }
}
