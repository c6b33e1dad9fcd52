package app.core

/**
 * The store the app was installed from.
 */
enum class StoreType {
    PLAY_STORE, AMAZON, HUAWEI, APPLAND, APPBAZAR, RUSTORE, RUSTORE_TV, RUMARKET, NASHSTORE, SBER, SBER_PORTAL
}
