// Stand-in for Firebase's InstanceIdResult.
package com.google.firebase.iid

class InstanceIdResult(val token: String)
