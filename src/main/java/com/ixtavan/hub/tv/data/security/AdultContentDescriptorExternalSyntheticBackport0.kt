package com.ixtavan.hub.tv.data.security

public final class AdultContentDescriptorExternalSyntheticBackport0 {
}
