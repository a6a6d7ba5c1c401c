package com.vallenor.library.features.thub.authflow

/** What the e-mail step of the sign-in flow is for: signing in, or creating an account (with the names). */
enum class THubAuthFlowEmailScreenType { SIGN_IN, SIGN_UP }
