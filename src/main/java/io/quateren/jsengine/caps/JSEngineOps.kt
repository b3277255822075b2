package io.quateren.jsengine.caps
