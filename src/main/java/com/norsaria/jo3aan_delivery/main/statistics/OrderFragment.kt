/*
 * Loads one payment method's transactions for the current branch and shows them in a list.
 * onViewCreated reads the stored user and branch from Hawk, maps the fragment's type to a payment
 * method, then calls getData. getData requests the transactions on an IO thread and delivers the
 * result on the main thread. On a success message the list is stored in data and initRecycler
 * attaches a new OrdersAdapter to the recycler view; on any other message, or on an error, a toast
 * is shown instead. The loading indicator is dismissed on every outcome.
 */
package com.norsaria.jo3aan_delivery.main.statistics

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.norsaria.jo3aan_delivery.R
import com.norsaria.jo3aan_delivery.accounts.model.LoginResult
import com.norsaria.jo3aan_delivery.api.ApiService
import com.norsaria.jo3aan_delivery.main.statistics.modal.StatisticsModal
import com.norsaria.jo3aan_delivery.util.dissmisLoading
import com.norsaria.jo3aan_delivery.util.showToast
import com.norsaria.jo3an.api.base.BaseApi
import com.orhanobut.hawk.Hawk
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class OrderFragment() : Fragment() {
    // The type is kept in the arguments, so the fragment that Android recreates after a rotation
    // or a process restore shows the same list.
    constructor(type: String) : this() { arguments = Bundle().apply { putString("type", type) } }
    val type get() = arguments?.getString("type")

    private var user: LoginResult.Data.User? = null
    private var branch: LoginResult.Data.Branch? = null
    /**
     * Starts as an empty list and is replaced by the response's transactions, which may be null;
     * the adapter treats null as zero rows.
     */
    private var data: List<StatisticsModal.Data.Transaction?>? = ArrayList()
    private var kind: String ="CASH"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_order, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        user = Gson().fromJson(Hawk.get("User", ""), LoginResult.Data.User::class.java)
        branch = Gson().fromJson(Hawk.get("Branch", ""), LoginResult.Data.Branch::class.java)

        // Only the exact type cash selects CASH; any other value, including credit or a missing
        // type, selects BANKCARD, so OrderFragment("credit") requests BANKCARD transactions. This
        // must run before getData, which puts kind into the query.
        kind=if(type=="cash") "CASH" else "BANKCARD"
        getData()
    }

    private fun getData()
    {
        // Declared before the subscription so both callbacks can capture it and dispose of it
        // after the first result or error.
        var disposable: Disposable? =null
        disposable=ApiService.create().getTransactions("${BaseApi.address("https://tr.sample-delivery.example/api/")}transactions?accountable_id=${branch?.id}&accountable_type=BRANCH&payment_method=${kind}")
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).distinctUntilChanged()
                .subscribe(Consumer {
                    // The message is compared ignoring case, so SUCCESS also counts as success.
                    if(it.message.equals("success",true)){
                        data=it?.data?.transactions
                        initRecycler()
                    }else activity?.let { it1 -> showToast(it1,resources.getString(R.string.someError)) }
                    activity?.let { it1 -> dissmisLoading(it1) }

                    disposable?.dispose()
                }, Consumer{
                    activity?.let { it1 -> dissmisLoading(it1) }
                    disposable?.dispose()

                    activity?.let { it1 -> showToast(it1,resources.getString(R.string.noInternet)) }
                })
    }

    /**
     * Builds a new adapter over the current data on each call; requireView needs the fragment's
     * view to still exist when the response arrives.
     */
    private fun initRecycler()
    {
        activity?.let {
            val adapter = OrdersAdapter(data,it)
            val layoutManager = LinearLayoutManager(it.applicationContext)

            requireView().findViewById<RecyclerView>(R.id.recycler).layoutManager = layoutManager
            requireView().findViewById<RecyclerView>(R.id.recycler).itemAnimator = DefaultItemAnimator()
            requireView().findViewById<RecyclerView>(R.id.recycler).adapter=adapter
        }
    }


}
