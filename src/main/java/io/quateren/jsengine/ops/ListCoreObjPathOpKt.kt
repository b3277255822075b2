package io.quateren.jsengine.ops
