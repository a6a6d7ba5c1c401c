/*
 * Wraps each call to the remote THub service in a suspend function that returns Either, with a
 * Left ErrorResult for a failure and a Right value for a success. The login and session calls turn
 * a session response into a LoggedInUser, either through getLoggedInUser or through the same
 * mapping written inline. That mapping copies the profile fields into User and sets accountOwner
 * from the organizations list. Any thrown exception is caught and becomes a Connection Error,
 * including one thrown by !! on a null response. deleteAccount needs THubManager to hold a user
 * first, and a successful deletion or refresh is reported back to THubManager.
 */
package com.vallenor.library.features.thub

import android.util.Log
import arrow.core.Either
import com.vallenor.library.LibApplication
import com.vallenor.library.model.User
import com.vallenor.library.repository.ErrorResult
import com.cyvaro.kmm.thub.TCMTHubAuthFlowManager
import com.cyvaro.kmm.thub.TCMTHubAuthFlowRequestBody
import com.cyvaro.kmm.thub.TCMTHubManager
import com.cyvaro.kmm.thub.TCMTHubService

/**
 * Class that requests authentication and user information from the remote THub data source.
 */
object THubRepository {

	private val TAG = THubRepository::class.java.simpleName
	private const val DEBUG = false

	/** The app's own URL scheme (as the app links of ClickTarget). */
	private const val APP_URL_SCHEME = "vallenorchurchapp"

	/**
	 * Pairs the session token with the mapped User; restoreUserSession takes the token from its
	 * argument, while the login methods take it from the response.
	 */
	data class LoggedInUser(
		val sessionToken: String,
		val user: User,
	)

	/**
	 * Expects a response in which both user and token are set; if either is null, !! throws
	 * NullPointerException, which the callers' catch blocks turn into a Connection Error. The
	 * login callers check the token before calling this, but not the user.
	 */
	private fun getLoggedInUser(res: TCMTHubService.SessionResponse): LoggedInUser {
		val thubUser = res.user!!
		val user = User(thubUser.id, thubUser.email, thubUser.phone, thubUser.firstName, thubUser.lastName, )
		/**
		 * True when at least one organization has owner set; an empty list gives false.
		 */
		user.accountOwner = thubUser.organizations.find { it.owner } != null
		return LoggedInUser(res.token!!, user)
	}

	suspend fun deleteAccount(
		password: String? = null,
		phoneVerificationToken: String? = null,
		emailVerificationToken: String? = null
	): Either<ErrorResult, Boolean> {
		// Fails without contacting the service when no user is held, so deletion needs a prior
		// login or restore.
		THubManager.getUser() ?: return Either.Left(ErrorResult("Authentication Error", "Not logged in"))
		return try {
			val result = TCMTHubManager.deleteAccount(password, phoneVerificationToken, emailVerificationToken)
			if (result.error == null) {
				// the account is gone, and its session with it
				THubManager.logout()
				Either.Right(true)
			} else {
				Either.Left(ErrorResult("Error", result.error.message))
			}

		} catch (ex: NullPointerException) {
			// A missing response body is treated as a successful deletion
			ex.printStackTrace()
			THubManager.logout()
			Either.Right(true)
		} catch (ex: Exception) {
			ex.printStackTrace()
			Either.Left(ErrorResult("Connection Error", ex.localizedMessage))
		}
	}

	/**
	 * Maps only the id, email and names; phone is left null and accountOwner is not set, unlike
	 * the session-based mappings.
	 */
	suspend fun getMe(): Either<ErrorResult, User> {
		return try {
			val result = TCMTHubManager.me()
			if (result.data != null) {
				val user = User(
					result.data.id,
					result.data.email,
					null,
					result.data.firstName,
					result.data.lastName )
				Either.Right( user )
			} else if (result.message != null) {
				// A message with no data is reported as an access token error.
				Either.Left(ErrorResult("Access Token error", result.message))
			} else {
				Log.e(TAG, "getMe() No response body from THub endpoint!!")
				Either.Left(ErrorResult("Indeterminate error", "An unknown error has occurred."))
			}
		} catch (ex: Exception) {
			ex.printStackTrace()
			Either.Left(ErrorResult("Connection Error", ex.localizedMessage))
		}
	}

	/**
	 * Returns the service's supported flag for the country code as it comes; only a thrown
	 * exception yields Left.
	 */
	suspend fun isPhoneRegionValid(countryCode: String): Either<ErrorResult, Boolean> {
		return try {
			val response = TCMTHubManager.checkPhoneAvailability(countryCode)
			Either.Right(response.supported)
		} catch (ex: Exception) {
			ex.printStackTrace()
			Either.Left(ErrorResult("Connection Error", ex.localizedMessage))
		}
	}

	suspend fun loginWithFacebook(facebookToken: String): Either<ErrorResult, LoggedInUser> {
		return try {
			// The !! makes a null response throw NullPointerException, which the catch reports as
			// a Connection Error.
			val result = TCMTHubManager.loginWithFacebook(facebookToken)!!
			// isNotBlank means a token of only whitespace counts as no token, so the result falls
			// through to the message check.
			if (result.token?.isNotBlank() == true) {
				return Either.Right(getLoggedInUser(result))
			} else if (result.message != null) {
				Either.Left(ErrorResult("Login error", result.message))
			} else {
				Log.e(TAG, "loginWithFacebook() No response body from THub endpoint!!")
				Either.Left(ErrorResult("Indeterminate error", "An unknown error has occurred."))
			}

		} catch (ex: Exception) {
			ex.printStackTrace()
			Either.Left(ErrorResult("Connection Error", ex.localizedMessage))
		}
	}

	/**
	 * Same flow as loginWithFacebook; the token argument may be null and is passed on unchecked.
	 */
	suspend fun loginWithGoogle(googleToken: String?): Either<ErrorResult, LoggedInUser> {
		return try {
			val result = TCMTHubManager.loginWithGoogle(googleToken)!!
			if (result.token?.isNotBlank() == true) {
				return Either.Right(getLoggedInUser(result))
			} else if (result.message != null) {
				Either.Left(ErrorResult("Login error", result.message))
			} else {
				Log.e(TAG, "loginWithGoogle() No response body from THub endpoint!!")
				Either.Left(ErrorResult("Indeterminate error", "An unknown error has occurred."))
			}

		} catch (ex: Exception) {
			ex.printStackTrace()
			Either.Left(ErrorResult("Connection Error", ex.localizedMessage))
		}
	}

	/**
	 * Sends the token and code to verifyEmailChallenge, and a non-blank session token in the reply
	 * logs the user in. Unlike the other logins, the response is not asserted non-null here.
	 */
	suspend fun loginWithMagicLink(token: String, code: String): Either<ErrorResult, LoggedInUser> {
		return try {
			val result = TCMTHubManager.verifyEmailChallenge(token, code)
			if (result.token?.isNotBlank() == true) {
				return Either.Right(getLoggedInUser(result))
			} else if (result.message != null) {
				Either.Left(ErrorResult("Login error", result.message))
			} else {
				Log.e(TAG, "loginWithMagicLink() No response body from THub endpoint!!")
				Either.Left(ErrorResult("Indeterminate error", "An unknown error has occurred."))
			}

		} catch (ex: Exception) {
			ex.printStackTrace()
			Either.Left(ErrorResult("Connection Error", ex.localizedMessage))
		}
	}

	/**
	 * Email and password login, with the same result mapping as the social logins.
	 */
	suspend fun loginWithPassword(email: String, password: String): Either<ErrorResult, LoggedInUser> {
		return try {
			val result = TCMTHubManager.login(email, password)!!
			if (result.token?.isNotBlank() == true) {
				return Either.Right(getLoggedInUser(result))
			} else if (result.message != null) {
				Either.Left(ErrorResult("Login error", result.message))
			} else {
				Log.e(TAG, "loginWithPassword() No response body from THub endpoint!!")
				Either.Left(ErrorResult("Indeterminate error", "An unknown error has occurred."))
			}
		} catch (ex: Exception) {
			ex.printStackTrace()
			Either.Left(ErrorResult("Connection Error", ex.localizedMessage))
		}
	}

	/**
	 * Runs one auth flow step for the given mode and action, and passes the whole response through
	 * when it carries no error.
	 */
	suspend fun performTHubAuthAction(
		mode: TCMTHubAuthFlowManager.TCMAuthStateMode,
		action: TCMTHubAuthFlowManager.TCMAppsAuthFlowManagerAction,
		data: TCMTHubAuthFlowRequestBody
	): Either<ErrorResult, TCMTHubAuthFlowManager.TCMTHubAuthFlowResponse> {
		return try {
			val response = TCMTHubAuthFlowManager.TCMAppsAuthFlowManager.performAuthAction(
				mode,
				action,
				data
			)

			if (response.error == null) {
				Either.Right(response)
			} else {
				// The error's messageType, turned into text, becomes the error title.
				Either.Left(ErrorResult(response.error.messageType.toString(), response.error.message))
			}
		} catch (ex: Exception) {
			ex.printStackTrace()
			Either.Left(ErrorResult("Connection Error", ex.localizedMessage))
		}
	}

	/**
	 * Hands the rebuilt User to THubManager.onUserRefreshed instead of returning it; Right(true)
	 * only reports that the refresh happened.
	 */
	suspend fun refreshUser(): Either<ErrorResult, Boolean> {
		return try {
			val result = TCMTHubManager.getCurrentUserSession()!!
			if (result.user != null) {
				val user = User(
					result.user.id,
					result.user.email,
					result.user.phone,
					result.user.firstName,
					result.user.lastName,
				)
				user.accountOwner = result.user.organizations.find { it.owner } != null
				THubManager.onUserRefreshed(user)
				return Either.Right(true)
			} else if (result.message != null) {
				Either.Left(ErrorResult("Login error", result.message))
			} else {
				Log.e(TAG, "restoreUser() No response body from THub endpoint!!")
				Either.Left(ErrorResult("Indeterminate error", "An unknown error has occurred."))
			}

		} catch (ex: Exception) {
			ex.printStackTrace()
			Either.Left(ErrorResult("Connection Error", ex.localizedMessage))
		}
	}

	suspend fun resetPassword(email: String): Either<ErrorResult, Boolean> {
		return try {
			val magicLink = "$APP_URL_SCHEME://app"
			// The call's result is ignored, so any call that does not throw counts as success.
			TCMTHubManager.resetPassword(email, magicLink)
			Either.Right(true)
		} catch (ex: Exception) {
			ex.printStackTrace()
			Either.Left(ErrorResult("Connection Error", ex.localizedMessage))
		}
	}

	/**
	 * The returned LoggedInUser reuses the token passed in, not one from the response.
	 */
	suspend fun restoreUserSession(sessionToken: String): Either<ErrorResult, LoggedInUser> {
		return try {
			val result = TCMTHubManager.restoreSession(sessionToken)
			// result may be null here; a null result skips both branches and ends as an
			// Indeterminate error.
			if (result?.user != null) {
				val user = User(
					result.user.id,
					result.user.email,
					result.user.phone,
					result.user.firstName,
					result.user.lastName,
				)
				user.accountOwner = result.user.organizations.find { it.owner } != null
				return Either.Right(LoggedInUser(sessionToken, user))
			} else if (result?.message != null) {
				Either.Left(ErrorResult("Login error", result.message))
			} else {
				Log.e(TAG, "restoreUser() No response body from THub endpoint!!")
				Either.Left(ErrorResult("Indeterminate error", "An unknown error has occurred."))
			}

		} catch (ex: Exception) {
			ex.printStackTrace()
			Either.Left(ErrorResult("Connection Error", ex.localizedMessage))
		}
	}

	suspend fun sendEmailChallenge(
		email: String,
		flow: TCMTHubManager.TCMThubAuthFlowType = TCMTHubManager.TCMThubAuthFlowType.SIGN_IN,
		target: String = "auth"
	): Either<ErrorResult, String> {
		return try {
			val result =
				TCMTHubManager.requestEmailChallenge(
					email = email,
					urlScheme = "$APP_URL_SCHEME-${LibApplication.getInstance().packageName}://",
					route = "magic",
					tokenParameterName = "token",
					codeParameterName = "code",
					flow = flow,
					target = target
				);
			// An empty or missing token gives a generic error, and any message from the service is
			// dropped.
			if (result.token?.isNotEmpty() == true) {
				Either.Right(result.token)
			} else {
				Either.Left(ErrorResult("Error", "An unknown error has occurred."))
			}
		} catch (ex: Exception) {
			ex.printStackTrace()
			Either.Left(ErrorResult("Connection Error", ex.localizedMessage))
		}
	}

	/**
	 * Like sendEmailChallenge, this returns only the challenge token, and target defaults to auth.
	 */
	suspend fun sendSMSChallenge(
		phone: String,
		target: String = "auth"
	): Either<ErrorResult, String> {
		return try {
			val result = TCMTHubManager.challengePhone(phone, target)
			if (result.token?.isNotEmpty() == true) {
				Either.Right(result.token)
			} else {
				Either.Left(ErrorResult("Error", "An unknown error has occurred."))
			}

		} catch (ex: Exception) {
			ex.printStackTrace()
			Either.Left(ErrorResult("Connection Error", ex.localizedMessage))
		}
	}

	/**
	 * Checks the code without logging in and returns whatever token the service gives back; an
	 * empty token gives a generic error.
	 */
	suspend fun verifyEmail(token: String, code: String): Either<ErrorResult, String> {
		return try {
			val result = TCMTHubManager.verifyEmailChallengeToken(token, code);
			if (result.token?.isNotEmpty() == true) {
				Either.Right(result.token)
			} else {
				Log.e(TAG, "verifyEmail() No response body from THub endpoint!!")
				Either.Left(ErrorResult("Error", "An unknown error has occurred."))
			}
		} catch (ex: Exception) {
			ex.printStackTrace()
			Either.Left(ErrorResult("Connection Error", ex.localizedMessage))
		}
	}

	/**
	 * There is no message branch, so a failure that throws nothing is reported as a generic error.
	 */
	suspend fun verifyPhone(token: String, code: String): Either<ErrorResult, String> {
		return try {
			val result = TCMTHubManager.verifyPhone(token, code);
			if (result.token?.isNotEmpty() == true) {
				Either.Right(result.token)
			} else {
				Either.Left(ErrorResult("Error", "An unknown error has occurred."))
			}

		} catch (ex: Exception) {
			ex.printStackTrace()
			Either.Left(ErrorResult("Connection Error", ex.localizedMessage))
		}
	}

}
