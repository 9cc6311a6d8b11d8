package bg.childcare.billing.cloud

interface MonotonicClock { fun millis(): Long; fun wallMillis(): Long = System.currentTimeMillis(); fun bootId(): String? = null }
