/*
 * Product kinds both decoders map key fields to; their exhaustive when blocks must handle any
 * constant added here.
 */
package com.alravia.common_lib.common_licensing_model.service_outdated.impl

enum class ProductSku {
    SILVER_SUPPORT,
    FLOATING_LICENSE,
    PRO_EDUCATIONAL_MONTHLY,
    PRO_PERSONAL_MONTHLY,
    PRO_COMMERCIAL_MONTHLY,
    PRO_EDUCATIONAL_PERPETUAL,
    PRO_PERSONAL_PERPETUAL,
    PRO_COMMERCIAL_PERPETUAL,
    FREE_EDUCATIONAL,
}
