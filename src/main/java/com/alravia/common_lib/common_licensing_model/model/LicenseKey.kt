package com.alravia.common_lib.common_licensing_model.model

import java.time.LocalDate
import java.time.LocalDateTime

/**
 * Sealed, so every kind of key lives in this module, and a when over it is exhaustive.
 */
sealed interface LicenseKey {

    val id: String

    val validUntilDate: LocalDate
    /**
     * Nullable, unlike the other fields, so a key may carry no renewal information at all. Callers
     * must handle null separately from false.
     */
    val isAutoRenewal: Boolean?

    val isPerpetual: Boolean

    /**
     * For what type of usage is done
     */
    val agreementType: AgreementType

    /**
     * Source of the license.
     */
    val source: LicenseSource

    /**
     * Email of the owner of the License
     */
    val customerEmail: String

    /**
     * Gateway where the purchase was done
     */
    val gateway: PaymentGateway

    /**
     * Order or the transaction id from the Payment Gateway
     */
    val orderId: String

    /**
     * Subscription id or transaction id from the Payment Gateway
     */
    val subscriptionId: String

    /**
     * Time when the License Key was created
     */
    val issuedAtUtc: LocalDateTime
}
