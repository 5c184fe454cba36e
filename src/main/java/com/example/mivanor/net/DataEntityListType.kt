/*
 * Captures the generic List<DataEntity> type at runtime so Gson can deserialize lists.
 */
package com.example.mivanor.net

import com.google.gson.reflect.TypeToken

class DataEntityListType : TypeToken<List<DataEntity>>()
