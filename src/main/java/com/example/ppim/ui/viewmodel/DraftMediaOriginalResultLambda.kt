/*
 * Predicate that is false while the upload result is Resource.Loading and true for every other
 * result.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.UploadFileResponse
import com.example.ppim.util.Resource

private class DraftMediaOriginalResultLambda : suspend (Resource<List<UploadFileResponse?>?>) -> Boolean {
  override suspend fun invoke(results: Resource<List<UploadFileResponse?>?>): Boolean = results !is Resource.Loading
}
