/*
 * Declares an empty manager class with no members or behaviour.
 */
package com.bellenor.facepass.presentation

class PresentationManager {
}
