package com.landavik.sdk
