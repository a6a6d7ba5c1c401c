/*
 * Reads and updates the signed-in user's people profile and avatar through a profile service
 * client, and reports each outcome as an Either with an ErrorResult on the Left. Each public
 * suspend method first checks THubManager.isIdentified, then calls the service with the current
 * user's organizationId. It turns the response into Right or into a Left built from the single
 * error, the errors list or a generic message. On success the returned DTO is copied onto
 * THubManager.user and pushed to THubManager.userViewModel. The avatar URL is also kept in app
 * settings for restoreUserProfileFromLocal, and any thrown exception becomes a Left.
 */
package com.vallenor.library.features.thub

import android.graphics.Bitmap
import android.util.Log
import arrow.core.Either
import com.vallenor.library.LibApplication
import com.vallenor.library.model.User
import com.vallenor.library.repository.ChurchRepository
import com.vallenor.library.repository.ErrorResult
import com.vallenor.library.util.FileUtils
import com.vallenor.library.util.ImageUtils
import com.vallenor.library.util.toLocalDate
import com.vallenor.library.util.toWDate
import com.cyvaro.kmm.people.profile.ENV
import com.cyvaro.kmm.people.profile.TCMPeopleProfileService
import com.cyvaro.kmm.people.profile.TCMPeopleProfileService.Address
import com.cyvaro.kmm.people.profile.TCMPeopleProfileService.PeopleProfileUser
import com.cyvaro.kmm.people.profile.TCMPeopleProfileService.Phone
import java.io.File

/**
 * Deals with the PeopleProfile endpoint from the API
 */
object PeopleProfileRepository {
    private val TAG = PeopleProfileRepository::class.java.simpleName
    private const val DEBUG = false
    /**
     * Resolved once, when the object is first initialised, and used for the cache directory and
     * the settings store.
     */
    private val app: LibApplication = LibApplication.getInstance()

    /**
     * A single client bound to ENV.PRODUCTION, shared by every call in this object.
     */
    private val DATA_SERVICE = TCMPeopleProfileService(ENV.PRODUCTION)

    /**
     * Writes the bitmap as a JPEG to the cache temp file and delegates to the File overload. A
     * login failure returns before tempPathFile is assigned, so the finally block then has nothing
     * to delete.
     */
    suspend fun saveProfilePicture(bitmap: Bitmap): Either<ErrorResult,User> {
        var result: Either<ErrorResult,User>
        var tempPathFile: File? = null
        try {
            if (!THubManager.isIdentified) {
                Log.e(TAG,"saveProfile() user is not yet logged in!")
                return Either.Left(ErrorResult("User not yet logged in",
                    "Try to log in with your account and try again."))
            }

            // The path is always app.cacheDir/PROFILE_TEMP_PIC.jpg, so each call overwrites the
            // file left by the previous one.
            tempPathFile = getProfileTempImageFile() ?:
            return Either.Left(ErrorResult("I/O Error",
                "Can not create a temp file in the device"))

            // Save the bitmap to a File so it is easier to convert it to a base64 string
            ImageUtils.saveAsJPG(bitmap, tempPathFile)

            // Save the profile image
            result = saveProfilePicture(tempPathFile)

        }
        catch(e:Exception){
            // Covers failures in the JPEG write or any exception escaping the File overload, and
            // turns them into a Left carrying the exception's localized message.
            e.printStackTrace()
            result = Either.Left(ErrorResult("Indeterminate error",
                e.localizedMessage))
        }

        finally {
            // Delete errors are swallowed so cleanup can never replace the result already chosen
            // above.
            if (tempPathFile != null)
                try {tempPathFile.delete()}catch(ex:Exception){}
        }
        return result
    }

    /**
     * Sends the file's contents as the new avatar. On success it updates the in-memory user, the
     * view model and the stored image URL through setUserProfileImageUrl.
     */
    suspend fun saveProfilePicture(sourceFile: File) : Either<ErrorResult,User> {
        try {
            if (!THubManager.isIdentified) {
                Log.e(TAG,"saveProfilePicture() user is not yet logged in!")
                return Either.Left(ErrorResult("User not yet logged in",
                    "Try to log in with your account and try again."))
            }

            // A null user or null organizationId throws here or on the service call, and the catch
            // below turns that into a Left.
            val user = THubManager.user!!

            // The value is the prefix "data:image/jpeg;base64," followed by the Base64 of the file
            // bytes. The JPEG label is fixed whatever the file holds.
            val profileImage =
                TCMPeopleProfileService.Image("data:image/jpeg;base64,"
                        + FileUtils.fileToBase64(sourceFile))

            val response = DATA_SERVICE.updateProfileImage(user.organizationId!!, profileImage)

            // Checked in order: data first, then a single error, then the errors list, then a
            // generic fallback. A response carrying both data and error therefore counts as a
            // success.
            if (response.data != null) {
                // Save updated profile image
                setUserProfileImageUrl(response.data.avatarImage)
                // Returns the user read at the start. setUserProfileImageUrl mutated
                // THubManager.user, which is the same object unless it was replaced during the
                // call.
                return Either.Right(user)
            }
            else if (response.error != null)
                return Either.Left(ErrorResult(response.error.reason, response.error.message))
            else if (response.errors != null) {
                val message = if (response.message != null) response.message else "Undetermined error"
                // Example: two errors whose toString gives "a" and "b" become the detail text
                // "a,b". The title uses response.message when present.
                val errors = response.errors.joinToString(",", transform = { error -> error.toString() })
                return Either.Left(ErrorResult(message,errors))
            }
            else {
                Log.e(TAG,"saveProfilePicture() Error with out message!!!")
                return Either.Left(ErrorResult("Indeterminate error",
                    "An unknown error has occurred."))
            }
        }
        catch(e:Exception){
            e.printStackTrace()
            return Either.Left(ErrorResult("Indeterminate error",
                e.localizedMessage))
        }
    }

    /**
     * Sends the fields of the given user. On success THubManager.user is overwritten from the
     * response DTO, but the argument itself is returned unchanged by that DTO.
     */
    suspend fun saveProfile(user: User): Either<ErrorResult, User> {
        try {
            if (!THubManager.isIdentified) {
                Log.e(TAG,"saveProfile() user is not yet logged in!")
                return Either.Left(ErrorResult("User not yet logged in",
                    "Try to log in with your account and try again."))
            }

            val response = DATA_SERVICE.updateProfile(user.organizationId!!,buildProfileData(user))

            if (response.data != null) {
                // Update the current user with the saved profile
                restoreUserProfileFromDTO(response.data)
                return Either.Right(user)
            }
            else if (response.error != null)
                return Either.Left(ErrorResult(response.error.reason, response.error.message))
            else if (response.errors != null) {
                val message = if (response.message != null) response.message else "Undetermined error"
                val errors = response.errors.joinToString(",", transform = { error -> error.toString() })
                return Either.Left(ErrorResult(message,errors))
            }
            else {
                Log.e(TAG,"saveProfile() Error with out message!!!")
                return Either.Left(ErrorResult("Indeterminate error",
                    "An unknown error has occurred."))
            }
        }
        catch(e:Exception){
            e.printStackTrace()
            return Either.Left(ErrorResult("Indeterminate error",
                e.localizedMessage))
        }
    }

    /**
     * Builds the outgoing DTO and replaces missing text fields with "" so the service receives
     * empty strings rather than nulls.
     */
    private fun buildProfileData(user: User): PeopleProfileUser {
        val profileData: PeopleProfileUser = PeopleProfileUser()

        profileData.firstName = user.firstName
        profileData.lastName = user.lastName
        // A null, empty or whitespace-only gender such as "  " is sent as "". Marital status below
        // follows the same rule.
        profileData.gender =
            if (user.gender != null && !user.gender.isNullOrBlank())
                user.gender
            else ""
        profileData.maritalStatus =
            if (user.maritalStatus != null && !user.maritalStatus.isNullOrBlank())
                user.maritalStatus
            else ""

        // Dates are converted with toWDate, and a null date stays null in the DTO.
        profileData.maritalAnniversaryDate = if (user.maritalAniversaryDate != null)
            user.maritalAniversaryDate!!.toWDate() else null

        profileData.address = Address(
            lineOne = user.addressLine1 ?: "",
            lineTwo = user.addressLine2 ?: "",
            city = user.addressCity ?: "",
            state = user.addressState ?: "",
            postCode = user.addressPostCode ?: "",
            countryCode = user.addressCountryCode ?: "")

        profileData.dateOfBirth = if (user.dateOfBirth != null) user.dateOfBirth!!.toWDate() else null

        profileData.avatarImage = user.avatarImageUrl ?: ""

        // A blank or null email leaves emailAddress at whatever PeopleProfileUser defaults to.
        if (!user.email.isNullOrBlank())
            profileData.emailAddress = user.email
        profileData.phone = Phone(
            number = user.phoneNumber ?: "", countryCode = user.phoneCountryCode ?: "")

        return profileData
    }

    private fun getProfileTempImageFile(): File? {
        return File(app.cacheDir,"PROFILE_TEMP_PIC.jpg")
    }

    /**
     * Every exception is swallowed, including a null THubManager.user. A failed restore therefore
     * leaves the user as it was, while callers still return Right.
     */
    private fun restoreUserProfileFromDTO(userDTO : PeopleProfileUser) {
        try {
            val user = updateUserFromDTO(userDTO, THubManager.user!!)
            THubManager.userViewModel.setUser(user)
        }
        catch(e:Exception){
        }
    }

    /**
     * The getCurrentChurch result is discarded and runs even when user is null. The avatar URL
     * comes from settings and is null if none was ever saved.
     */
    @JvmStatic
    fun restoreUserProfileFromLocal(user: User?) {
        ChurchRepository.getCurrentChurch()
        if (user == null)
            return
        val imageUrl = app.getSettings().getString("PREFS_USER_PROFILE_IMAGE_URL",null)
        user.avatarImageUrl = imageUrl
    }


    /**
     * Updates the in-memory avatar, persists it, and notifies the view model. It returns null and
     * does nothing when no user is set.
     */
    private fun setUserProfileImageUrl(imageUrl: String?): User? {
        val user = THubManager.user
        if (user != null) {
            // Update user image
            user.avatarImageUrl = imageUrl
            // kept for the next start (restoreUserProfileFromLocal reads it)
            app.getSettings().edit().putString("PREFS_USER_PROFILE_IMAGE_URL", imageUrl).apply()
            THubManager.userViewModel.setUser(user)
        }
        return user
    }

    /**
     * Mutates and returns the same user instance. Names fall back to "", while gender, marital
     * status, dates and avatar are overwritten even with null.
     */
    private fun updateUserFromDTO(userDTO : PeopleProfileUser, user: User) : User {
            user.peopleUserId = userDTO.id
            user.firstName = userDTO.firstName ?: ""
            user.lastName = userDTO.lastName ?: ""
            user.gender = userDTO.gender
            user.maritalStatus = userDTO.maritalStatus
            user.maritalAniversaryDate = if (userDTO.maritalAnniversaryDate != null)
                userDTO.maritalAnniversaryDate!!.toLocalDate() else null
            // Address and phone fields are replaced only when the DTO carries those objects, so
            // absent ones keep the user's old values.
            if (userDTO.address != null) {
                user.addressLine1 = userDTO.address?.lineOne
                user.addressLine2 = userDTO.address?.lineTwo
                user.addressCity = userDTO.address?.city
                user.addressState = userDTO.address?.state
                user.addressPostCode = userDTO.address?.postCode
                user.addressCountryCode = userDTO.address?.countryCode
            }
            user.dateOfBirth = if (userDTO.dateOfBirth != null)
                userDTO.dateOfBirth!!.toLocalDate() else null
            user.avatarImageUrl = userDTO.avatarImage
            // A null email in the DTO keeps the existing email.
            if (userDTO.emailAddress != null) user.email = userDTO.emailAddress!!
            if (userDTO.phone != null) {
                user.phoneNumber = userDTO.phone?.number
                user.phoneCountryCode = userDTO.phone?.countryCode
            }

            // Each group is passed to addJoinedGroup, and repeated retrievals rely on that method
            // to handle groups already present.
            if (userDTO.groups != null) {
                for (joinedGroup in userDTO.groups!!) {
                    user.addJoinedGroup(User.JoinedGroup(
                        id = joinedGroup.id,
                        name = joinedGroup.name,
                        description = joinedGroup.description
                    ))
                }
            }

            return user
    }

    /**
     * With restore true, THubManager.user is updated in place and returned. With false, a clone is
     * filled from the DTO and the shared user and view model are left untouched.
     */
    suspend fun retrieveProfile(restore: Boolean = true): Either<ErrorResult, User> {
        try {
            if (!THubManager.isIdentified) {
                Log.e(TAG,"retrieveProfile() user is not yet logged in!")
                return Either.Left(ErrorResult("User not yet logged in",
                    "Try to log in with your account and try again."))
            }

            val user = THubManager.user!!

            val response = DATA_SERVICE.getProfile(user.organizationId!!)

            if (response.data != null) {
                if (restore) {
                    // Parse profile and restore it to user
                    restoreUserProfileFromDTO(response.data)
                    return Either.Right(user)
                }
                else
                    return Either.Right(updateUserFromDTO(
                        response.data, user.clone()))
            }
            else if (response.error != null)
                // Unlike the save methods, an errors list is not inspected here, so such a
                // response falls through to the generic error below.
                return Either.Left(ErrorResult(response.error.reason, response.error.message))

            Log.e(TAG,"retrieveProfile() No response body from People Profile endpoint!!")
            return Either.Left(ErrorResult("Indeterminate error",
                "An unknown error has occurred."))
        }
        catch(e:Exception){
            e.printStackTrace()
            return Either.Left(ErrorResult("Indeterminate error",
                e.localizedMessage))
        }
    }

}
