/*
 * Holds the nullable code and message the server returns as JSON.
 */
package com.prilelin.allrounder.entity

class ApiResponse(val code: Int?, val message: String?)
