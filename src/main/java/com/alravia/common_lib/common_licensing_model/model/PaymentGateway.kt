/*
 * Lists the gateways a license may come from, including manual issue.
 */
package com.alravia.common_lib.common_licensing_model.model

enum class PaymentGateway {
    PAY_PRO_GLOBAL, TWO_CHECKOUT, MANUAL
}
