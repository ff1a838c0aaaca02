/*
 * Wraps Firebase email/password authentication and Google sign-in behind callback-style methods on
 * one shared instance. Each asynchronous Firebase call attaches a completion listener that logs
 * the outcome and, when a handler is given, reports an Either: Left carries the success value and
 * Right carries the task's exception. A successful email sign-in also writes the user's uid into
 * Prefs. Google sign-in is split across calls: googleSignIn launches the chooser activity, and the
 * Intent that the activity later gets back must be handed to account().
 */
package com.lanterix.todo.request

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.lanterix.todo.history.Either
import com.lanterix.todo.preference.Prefs
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.UserProfileChangeRequest
import kotlin.LazyThreadSafetyMode

/**
 * Firebase authentication tool
 * */
class FirebaseLogin {

    /**
     * Resolved on first use rather than at construction; some methods below call
     * FirebaseAuth.getInstance() directly instead of using this field.
     */
    private val auth: FirebaseAuth by lazy { FirebaseAuth.getInstance() }

    companion object {
        /**
         * SYNCHRONIZED means concurrent first reads still build a single FirebaseLogin.
         */
        val instance: FirebaseLogin by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            FirebaseLogin()
        }
    }

    /**
     * On success the handler gets Left(true); on failure it gets Right(task.exception), and the
     * type allows that exception to be null.
     */
    fun register(email: String, pwd: String, handler: ((Either<Boolean, Exception?>) -> Unit)? = null) {
        auth.createUserWithEmailAndPassword(email, pwd)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Log.d("register successful", "createUserWithEmail:success ${auth.currentUser}")
                } else {
                    Log.w("register failure", "createUserWithEmail:failure", task.exception)
                }
                if (null != handler) {
                    if (task.isSuccessful) handler(Either.Left(task.isSuccessful))
                    else handler(Either.Right(task.exception))
                }
            }
    }

    fun signIn(email: String, pwd: String, handler: ((Either<FirebaseUser, Exception?>) -> Unit)? = null) {
        auth.signInWithEmailAndPassword(email, pwd)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // Runs only on success; if currentUser were null at this point, null is what
                    // gets stored as the uid.
                    Prefs.instance.uid = auth.currentUser?.uid
                    Log.d("sign in successful", "createUserWithEmail:success ${auth.currentUser}")
                } else {
                    Log.w("sign in failure", "createUserWithEmail:failure", task.exception)
                }
                if (null != handler) {
                    val user = auth.currentUser
                    // Success is reported only when a current user is also present; a successful
                    // task with no user falls through to Right, whose exception is null because
                    // the task succeeded.
                    if (task.isSuccessful && null != user) handler(Either.Left(user))
                    else handler(Either.Right(task.exception))
                }
            }
    }

    fun signOut(callback: (Boolean) -> Unit) {
        auth.signOut()
        // FirebaseAuth.signOut is synchronous, so currentUser can be checked straight away; true
        // means the user was cleared.
        callback(null == auth.currentUser)
    }

    /**
     * Reports only success or failure; the failure's exception is discarded.
     */
    fun passwordRest(email: String, callback: (Boolean) -> Unit) {
        auth.sendPasswordResetEmail(email)
            .addOnSuccessListener {
                callback(true)
            }.addOnFailureListener {
                callback(false)
            }
    }

    fun currentUser(): FirebaseUser? {
        // Returns null when nobody is signed in; otherwise prints the profile fields to stdout
        // before returning the user.
        val user = FirebaseAuth.getInstance().currentUser
        user?.apply {
            val name = displayName
            val email = email
            val photoUrl = photoUrl
            val emailVerified = isEmailVerified

            val uid = uid

            println("name: $name, email: $email, photoUrl: $photoUrl, emailVerified: $emailVerified, uid: $uid")
        }
        return user
    }

    fun verify(callback: (Boolean) -> Unit) {
        with(FirebaseAuth.getInstance()) {
            val user = currentUser
            // addOnCompleteListener returns a non-null Task, so the elvis branch runs only when
            // there is no current user, giving callback(false) at once.
            user?.sendEmailVerification()?.addOnCompleteListener { task ->
                callback(task.isSuccessful)
            } ?: callback(false)
        }
    }

    fun googleSignIn(context: AppCompatActivity) {
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .build()

        val client = GoogleSignIn.getClient(context, options)
        val intent = client.signInIntent
        // The result comes back through the activity's onActivityResult with request code 80, and
        // its Intent must be passed to account().
        context.startActivityForResult(intent, 80)
    }

    fun googleInfo(context: Context): GoogleSignInAccount? {
        // Reads the cached last signed-in account without a network call, returning null if there
        // is none.
        val account = GoogleSignIn.getLastSignedInAccount(context)
        account?.apply {
            val name = displayName
            val firstName = givenName
            val lastName = familyName

            val email = email
            val id = id
            val photoUrl = photoUrl

            println("google account: $name, $firstName, $lastName, $email, $id, $photoUrl")
        } ?: println("no google account sign in")
        return account
    }

    fun googleSignOut(context: AppCompatActivity, callback: (Boolean) -> Unit) {
        // Built the same way as in googleSignIn, so the client signs out with a matching
        // configuration.
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .build()
        GoogleSignIn.getClient(context, options).signOut().addOnCompleteListener { task ->
            callback(task.isSuccessful)
        }
    }

    fun account(data: Intent?) {
        // getResult throws ApiException when the sign-in in the Intent failed; nothing here
        // catches it, and a successful account is only printed.
        val account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException::class.java)
        println("id: ${account?.id} ${account?.email} ${account?.displayName}")
    }

    /**
     * Goes through currentUser(), so it also prints the profile as a side effect.
     */
    fun email() = currentUser()?.email

    fun updateNickname(name: String) {
        // Does nothing when no user is signed in; the update's outcome is only printed, never
        // returned.
        auth.currentUser?.also {
            val request = UserProfileChangeRequest.Builder().setDisplayName(name).build()
            it.updateProfile(request)
                .addOnCompleteListener { task ->
                    println("${task.isSuccessful}")
                }.addOnFailureListener { error ->
                    error.printStackTrace()
                }
        }
    }

}
