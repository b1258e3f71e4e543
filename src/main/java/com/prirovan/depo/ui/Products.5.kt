/*
 * Wraps each product sheet field's Compose state holder in plain get and set functions, so callers
 * read or write a field through one named function instead of touching its value property
 * directly. Text fields, including numeric ones, are kept as Strings, while VAT, the serials flag
 * and the new-category flag use Int and Boolean holders. onCameraResult runs after a capture: it
 * passes the captured Uri and product key to Photos.save and, when that returns a path, writes it
 * into the photo state through setPhoto; otherwise it raises a toast through vmRef.
 */
package com.prirovan.depo.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.prirovan.depo.data.Photos

// Getter and setter pairs for the product sheet field states.
fun getBrand(brandState: MutableState<String>): String = brandState.value
fun getModel(modelState: MutableState<String>): String = modelState.value
fun getCategory(categoryState: MutableState<String>): String = categoryState.value
fun getColor(colorState: MutableState<String>): String = colorState.value
fun getCode(codeState: MutableState<String>): String = codeState.value
fun getBarcode(barcodeState: MutableState<String>): String = barcodeState.value
fun getBuy(buyState: MutableState<String>): String = buyState.value
fun getSell(sellState: MutableState<String>): String = sellState.value
/**
 * VAT is read through intValue of a MutableIntState, so it comes back as a plain Int, unlike buy,
 * sell, min and quantity, which stay raw Strings.
 */
fun getVat(vatState: MutableIntState): Int = vatState.intValue
fun getMin(minState: MutableState<String>): String = minState.value
fun getSerials(serialsState: MutableState<Boolean>): Boolean = serialsState.value
fun getNote(noteState: MutableState<String>): String = noteState.value
fun getQuantity(quantityState: MutableState<String>): String = quantityState.value
fun getLocation(locationState: MutableState<String>): String = locationState.value
/**
 * The first parameter is the state holder and the second is the new flag value written into it.
 */
fun setNewCategory(newCategoryState: MutableState<Boolean>, newCategoryState1: Boolean) {
    newCategoryState.value = newCategoryState1
}
fun getNewCategory(newCategoryState: MutableState<Boolean>): Boolean = newCategoryState.value
fun getPhoto(photoState: MutableState<String>): String = photoState.value

private fun setBrand(brandState: MutableState<String>, newBrandState: String) {
    brandState.value = newBrandState
}

private fun setModel(modelState: MutableState<String>, newModelState: String) {
    modelState.value = newModelState
}

fun setCategory(categoryState: MutableState<String>, newCategoryState: String) {
    categoryState.value = newCategoryState
}

private fun setColor(colorState: MutableState<String>, newColorState: String) {
    colorState.value = newColorState
}

private fun setCode(codeState: MutableState<String>, newCodeState: String) {
    codeState.value = newCodeState
}

fun setBarcode(barcodeState: MutableState<String>, newBarcodeState: String) {
    barcodeState.value = newBarcodeState
}

private fun setBuy(buyState: MutableState<String>, newBuyState: String) {
    buyState.value = newBuyState
}

private fun setSell(sellState: MutableState<String>, newSellState: String) {
    sellState.value = newSellState
}

private fun setVat(vatState: MutableIntState, newVatState: Int) {
    vatState.intValue = newVatState
}

private fun setMin(minState: MutableState<String>, newMinState: String) {
    minState.value = newMinState
}

private fun setSerials(serialsState: MutableState<Boolean>, newSerialsState: Boolean) {
    serialsState.value = newSerialsState
}

private fun setNote(noteState: MutableState<String>, newNoteState: String) {
    noteState.value = newNoteState
}

private fun setQuantity(quantityState: MutableState<String>, newQuantityState: String) {
    quantityState.value = newQuantityState
}

private fun setLocation(locationState: MutableState<String>, newLocationState: String) {
    locationState.value = newLocationState
}

private fun setPhoto(photoState: MutableState<String>, newPhotoState: String) {
    photoState.value = newPhotoState
}

// Camera result: on success, stores the captured image and keeps its path.
private fun onCameraResult(
    ctxRef: Context,
    camUriRef: Uri?,
    pidKey: String,
    photoStateRef: MutableState<String>,
    vmRef: Vm,
    ok: Boolean
) {
    // When ok is false nothing changes: no photo path is written and no toast is shown.
    if (ok) {
        // When ok is true, camUriRef must be non-null, because the !! throws NullPointerException
        // otherwise; pidKey goes straight to Photos.save, whose nullable String result becomes the
        // stored path.
        val x = Photos.save(ctxRef, camUriRef!!, pidKey)
        // A null result keeps the previous photo path as it was and only shows the failure message
        // through vmRef.setToast.
        if (x != null) setPhoto(photoStateRef, x)
        else vmRef.setToast("Fotoğraf kaydedilemedi")
    }
}
