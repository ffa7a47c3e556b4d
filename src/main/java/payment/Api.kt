package payment

/**
 * The payment server's endpoints, relative to its base address (PaymentNet.SERVER).
 */
enum class Api(val path: String) {
    Checkout("checkout"),
    RegionsList("regions/list"),
    RegionsUpdate("regions/update"),
    ItemQuery("items/query"),
    OrderQuery("orders/query"),
    OrderConsume("orders/consume"),
    OrderCreate("orders/create"),
    ItemCreate("items/create"),
    ReturnResult("orders/return"),
    BraintreeConfirm("orders/braintree/confirm")
}
