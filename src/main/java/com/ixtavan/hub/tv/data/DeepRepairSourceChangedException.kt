package com.ixtavan.hub.tv.data

/** A fonte mudou durante o reparo. */
class DeepRepairSourceChangedException : SourceException("A fonte mudou durante o reparo.")
