package com.galsatia.io;
