package com.elnoto.yueliuli
